/*
 * Shows the seller's won quotes in a pull-to-refresh list, fetched page by page. initView wires
 * the list; pulling down, becoming visible or returning from a detail screen each reset oList and
 * request page 1, while pulling up requests startPage. getMessage parses the reply off the UI
 * thread, stores the page in list, and signals handler, which appends it to oList and advances
 * startPage. SampleListAdapter reads the oList field on every call, so reassigning that field is
 * enough to clear the rows. Each row either shows a DIY summary or a nested FootviewAdapter of
 * parts, and taps open a detail activity with request code 1.
 */
package com.synebex.chelingwang.seller.quote.fragement;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已中标
 */
public class QuoteListBiddenFragment extends BaseFragement {
	private View rootView;
	private ImageView tv_nothing;
	private PullToRefreshListView lv_inquiry;
	private TextView tv_more;
	private SampleListAdapter sampleListAdapter;
	/**
	 * Rows currently shown; replaced by a new empty list on every reset and grown only by the
	 * handler.
	 */
	private List<OfferPartBean> oList = new ArrayList<OfferPartBean>();
	private FinalDb db;
	private List<User> uList;
	private User user;
	/**
	 * Most recent page parsed in the network callback, passed to the handler to be appended to
	 * oList.
	 */
	private List<OfferPartBean> list = new ArrayList<OfferPartBean>();
	/**
	 * Next page number to request; reset to 1 before a fresh load and incremented after every
	 * reply that reaches the handler, empty or not.
	 */
	private int startPage = 0;
	private int pageSize = 10;
	private int total_pages;
	public static QuoteListBiddenFragment quoteListBiddenFragment;
	/**
	 * Per-status counts from the last reply's list_count, pushed to QuoteInfoFragment slots 0 and
	 * 2.
	 */
	private int to_offer_num = 0;
	private int bidden_num = 0;

	public static QuoteListBiddenFragment getInstance() {
		return quoteListBiddenFragment == null ? new QuoteListBiddenFragment()
				: quoteListBiddenFragment;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void prepareFetchData(boolean forceUpdate) {
		// Passes true to the base class whatever forceUpdate holds.
		super.prepareFetchData(true);
	}

	/**
	 * Applies network results on the looper of the thread that built the fragment. Message 1 means
	 * a non-empty page, 2 means an empty one.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				oList.addAll(list);
				tv_nothing.setVisibility(View.GONE);
				lv_inquiry.onRefreshComplete();
				sampleListAdapter.notifyDataSetChanged();
				// After a reload of page 1 this becomes 2, so the next pull-up asks for page 2.
				startPage += 1;
				QuoteInfoFragment.setShowNum(0, to_offer_num);
				QuoteInfoFragment.setShowNum(2, bidden_num);
				break;
			case 2:
				// An empty first page shows the placeholder image; an empty later page only shows
				// a "no more" toast.
				if (startPage == 1) {
					lv_inquiry.onRefreshComplete();
					sampleListAdapter.notifyDataSetChanged();
					tv_nothing.setVisibility(View.VISIBLE);
				} else {
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT)
							.show();
				}
				startPage += 1;
				QuoteInfoFragment.setShowNum(0, to_offer_num);
				QuoteInfoFragment.setShowNum(2, bidden_num);
				break;
			}
		};
	};

	/**
	 * 分页请求数据
	 * 
	 * @param start_page
	 */
	private void getMessage(int start_page) {
		// Requests one page of offers with status "bidden"; user must already be loaded from
		// FinalDb, since its phone and token are read when the call is built.
		OkHttpClientManager
				.getAsyn(
						"https://api.vendor-site.example/seller/offers?",
						new OkHttpClientManager.StringCallback() {
							@Override
							public void onFailure(Request request, IOException e) {
								lv_inquiry.onRefreshComplete();
								Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
							}

							@SuppressWarnings("deprecation")
							@Override
							public void onResponse(String response) {
								Log.e("response", response);
								Gson gson = new Gson();
								try {
									JSONObject jo = new JSONObject(response);
									// Any message other than "ok" ends the refresh and toasts the
									// server's message without touching the list.
									if (jo.getString("message").equals("ok")) {
										total_pages = jo
												.getInt("total_pages");
										to_offer_num = jo.getJSONObject("list_count").getInt("to_offer");
										bidden_num = jo.getJSONObject("list_count").getInt("bidden");
										if (jo.getJSONArray("data") == null
												|| jo.getJSONArray("data")
														.length() == 0) {
											// With no data, list keeps its previous contents;
											// message 2 never reads it.
											handler.sendEmptyMessage(2);
										} else {
											// Gson turns the data array into OfferPartBean
											// objects; the handler appends them, so the list is
											// not touched from this callback.
											list = new ArrayList<OfferPartBean>();
											list = gson
													.fromJson(
															jo.getJSONArray(
																	"data")
																	.toString(),
															new TypeToken<List<OfferPartBean>>() {
															}.getType());
											handler.sendEmptyMessage(1);
										}
									} else {
										lv_inquiry.onRefreshComplete();
										Toast.makeText(getActivity(),
												jo.getString("message"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									// A malformed reply is only logged; the refresh spinner is not
									// stopped on this path.
									e.printStackTrace();
								}
							}
						}, new OkHttpClientManager.Param("phone", user
								.getPhone_full()),
						new OkHttpClientManager.Param("status", "bidden"),
						new OkHttpClientManager.Param("page", start_page + ""),
						new OkHttpClientManager.Param("size", pageSize + ""),
						new OkHttpClientManager.Param("token", user.getToken()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up later in initView, which loadData triggers.
		rootView = View.inflate(getContext(), R.layout.fragment_quote_layout,
				null);
		return rootView;
	}

	/**
	 * Loads the first stored User, then sets up the list for pulling in both directions. The
	 * adapter is created last, so the refresh listeners and setUserVisibleHint may find it null
	 * before this runs.
	 */
	private void initView() {
		db = FinalDb.create(getActivity());
		uList = db.findAll(User.class);
		if (uList.size() != 0) {
			user = uList.get(0);
		}
		tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
		lv_inquiry = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_inquiry);
		lv_inquiry.getRefreshableView().setSelector(
				android.R.color.transparent);
		lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
		lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@SuppressWarnings("deprecation")
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The User table is checked on every pull, so logging in or out between pulls is
				// noticed.
				if (db.findAll(User.class).size() != 0) {
				user = db.findAll(User.class).get(0);
				// A pull-down replaces the rows and starts again from page 1.
				oList = new ArrayList<OfferPartBean>();
				sampleListAdapter.notifyDataSetChanged();
				startPage = 1;
				getMessage(startPage);
				} else {
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (db.findAll(User.class).size() != 0) {
					user = db.findAll(User.class).get(0);
					// A pull-up keeps existing rows and asks for startPage, the page after the
					// last one handled.
					getMessage(startPage);
				} else {
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		sampleListAdapter = new SampleListAdapter();
		lv_inquiry.setAdapter(sampleListAdapter);
	}

	private class SampleListAdapter extends BaseAdapter {
		/**
		 * Not read in the shown code; getView's index parameter gives the row.
		 */
		private int position = 0;
		private FootviewAdapter adapter;

		@Override
		public int getCount() {
			return oList.size();
		}

		@Override
		public Object getItem(int position) {
			return oList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int index, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.offered_item_layout, null);
			}
			// Fills the row's views each call, since recycled views keep old content.
			if (oList.size() != 0) {
				final OfferPartBean partBean = oList.get(index);
				TextView tv_carName = (TextView) view.findViewById(R.id.tv_carName);
				tv_carName.setText(partBean.getModel_title());
				TextView tv_offered = (TextView) view
						.findViewById(R.id.tv_offered);
				LinearLayout ll_diy = (LinearLayout) view
						.findViewById(R.id.ll_diy);
				ListView lv_part = (ListView) view.findViewById(R.id.lv_part);
				SimpleDraweeView iv_log = (SimpleDraweeView) view.findViewById(R.id.iv_log);
				TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
				tv_offered.setText("已中标");
				TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
				TextView tv_change = (TextView) view.findViewById(R.id.tv_change);
				tv_change.setVisibility(View.GONE);
				// Sums quantity times offered price over every part; e.g. parts (2, 15.5) and (1,
				// 9) give 2*15.5 + 9*1 = 40.0, shown as "40.0". A non-numeric quantity or price
				// throws NumberFormatException.
				int allnum = 0;
				double total = 0.0;
				for (int i = 0; i < partBean.getParts().size(); i++) {
					allnum = allnum + 1;
					int num = Integer.valueOf(partBean.getParts().get(i)
							.getQuantity());
					double price = Double.valueOf(partBean.getParts().get(i)
							.getOffered_price());
					total = total + num * price;
				}
				tv_price.setText(total + "");
				// DIY offers show a description and brand logo instead of a parts list; the logo
				// URL is a fixed host plus brand_logo.
				if (partBean.getPart_type().equals("DIY")) {
					lv_part.setVisibility(View.GONE);
					ll_diy.setVisibility(View.VISIBLE);
					tv_name.setText(partBean.getDescription());
					iv_log.setImageURI(Uri.parse("https://auto-img.vendor-site.example/"+ partBean.getBrand_logo()));
				} else {
					ll_diy.setVisibility(View.GONE);
					lv_part.setVisibility(View.VISIBLE);
					// A fresh nested adapter is built per row, and the adapter field keeps only
					// the last one.
					adapter = new FootviewAdapter(partBean.getParts());
					lv_part.setAdapter(adapter);
					// Tapping any part in the nested list opens the detail screen for the outer
					// offer at index, not for that part.
					lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent intent = new Intent(getActivity(),
									QuoteDetailActivity.class);
							intent.putExtra("OfferPartBean", oList.get(index));
							intent.putExtra("from", "bidden");
							startActivityForResult(intent, 1);

						}
					});

				}
				// Set again on every getView call, each replacing the last; the listener looks up
				// the tapped row, so it does not depend on which row set it.
				lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position - 1 skips the pull-to-refresh header row
						if (oList.get(position - 1).getPart_type().equals("DIY")) {
							Intent intent = new Intent(getActivity(),
									QuoteDIYDetailActivity.class);
							intent.putExtra("OfferPartBean", oList.get(position - 1));
							intent.putExtra("from", "bidden");
							startActivityForResult(intent, 1);
						} else {
							Intent intent = new Intent(getActivity(),
									QuoteDetailActivity.class);
							intent.putExtra("OfferPartBean", oList.get(position - 1));
							intent.putExtra("from", "bidden");
							startActivityForResult(intent, 1);
						}
					}
				});
			}
			return view;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every return from a detail screen reloads page 1, whatever the result code, so status
		// changes made there are shown.
		db = FinalDb.create(getActivity());
		List<User> uList = db.findAll(User.class);
		if (uList.size() != 0)
			user = uList.get(0);
		oList = new ArrayList<OfferPartBean>();
		// The adapter is invalidated after oList is replaced, so it reads the new empty list until
		// the reload arrives.
		sampleListAdapter.notifyDataSetInvalidated();
		startPage = 1;
		getMessage(startPage);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Becoming visible reloads page 1 only when a user is stored; with no user the current
		// rows stay.
		if (isVisibleToUser) {
			db = FinalDb.create(getActivity());
			List<User> uList = db.findAll(User.class);
			if (uList.size() != 0) {
				user = uList.get(0);
				oList = new ArrayList<OfferPartBean>();
				// This can run before initView has created the adapter.
				if (sampleListAdapter != null) {
					sampleListAdapter.notifyDataSetChanged();
				}
				startPage = 1;
				getMessage(startPage);
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void loadData() {
		// Views and listeners are set up only when the base class calls loadData.
		initView();
	}

	/**
	 * Lists the parts of one offer inside a row, reusing row views through the ListItemView holder
	 * kept in each view's tag.
	 */
	public class FootviewAdapter extends BaseAdapter {
		private List<OfferPart> plist;
		private ListItemView listItemView = null;

		public FootviewAdapter() {
			super();
		}

		public FootviewAdapter(List<OfferPart> plist) {
			super();
			this.plist = plist;
		}

		@Override
		public int getCount() {
			return plist.size();
		}

		@Override
		public Object getItem(int position) {
			return plist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; items are found by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.part_list_item, parent, false);
				// 获取控件对象
				listItemView = new ListItemView();
				creatView(convertView, listItemView);
				convertView.setTag(listItemView);
			} else {
				// 从converView对象中还原控件对象
				listItemView = (ListItemView) convertView.getTag();
			}
			// 获取数据模型
			if (plist.size() != 0) {
				OfferPart offerPart = (OfferPart) getItem(position);
				listItemView.tv_name.setText(offerPart.getPart_name());
				listItemView.tv_num.setText(offerPart.getQuantity());
				// Preference codes CRT and CHP each get their own label, and any other value gets
				// the third label.
				if (offerPart.getPreference().equals("CRT")) {
					listItemView.tv_class.setText("原厂件");
				} else if(offerPart.getPreference().equals("CHP")) {
					listItemView.tv_class.setText("同质件");
				}else{
					listItemView.tv_class.setText("品牌件");
				}
				// The part image URL is a fixed host plus the part's picture path.
				listItemView.iv_logo.setImageURI(Uri.parse("https://parts-img.vendor-site.example/" + offerPart.getPicture()));
			}
			return convertView;
		}

		/**
		 * Looks up a row's child views once so that later getView calls on the same view skip
		 * findViewById.
		 */
		private void creatView(View rowView, ListItemView listItemView) {
			listItemView.tv_name = (TextView) rowView
					.findViewById(R.id.tv_partname);
			listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
			listItemView.tv_class = (TextView) rowView
					.findViewById(R.id.tv_class);
			listItemView.iv_logo = (SimpleDraweeView) rowView
					.findViewById(R.id.iv_logo);

		}

		public final class ListItemView {
			public TextView tv_num;
			public TextView tv_class;
			public TextView tv_name;
			public SimpleDraweeView iv_logo;

		}

	}
}
