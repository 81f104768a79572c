/*
 * Shows the logged-in buyer's orders awaiting delivery as a pull-to-refresh list that loads ten
 * orders per page from the server. A reset swaps in an empty oList, sets startPage to 1 and calls
 * getMessage; resets happen on becoming visible, on returning from the detail screen, and on
 * pulling down, while pulling up fetches whatever page startPage holds. getMessage's callback
 * stores the parsed orders in the list field and posts message 1 or 2 to the handler, which
 * appends them to oList, refreshes the adapter and advances startPage. SampleListAdapter draws
 * each order from oList and nests a FootviewAdapter for its parts; both the row and its parts open
 * PurchaseDetailActivity for that order.
 */
package com.synebex.chelingwang.buyer.purchase.fragment;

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
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseDetailActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.rong.bean.Friend;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipFragment extends BaseFragement {

	public static ShipFragment shipFragment;
	private View rootView;
	private PullToRefreshListView lv_inquiry;
	private SampleListAdapter sampleListAdapter;
	private User user;
	/**
	 * Rows the list shows; SampleListAdapter reads this field on every call, so replacing it with
	 * a new empty list and notifying clears the screen.
	 */
	private List<OfferPartBean> oList;
	/**
	 * Latest page parsed in getMessage's callback, handed to the handler through this shared field
	 * and appended to oList on message 1.
	 */
	private List<OfferPartBean> list;
	private ImageView tv_nothing;
	/**
	 * Next page to request: each reset sets it to 1 and each handler message adds one, so after
	 * page 1 arrives a pull-up asks for page 2.
	 */
	private int startPage = 0;
	private int pageSize = 10;
	private int total_pages;// 总页数
	private TextView tv_more;
	private FinalDb db;

	/**
	 * Message 1 means the page held rows and message 2 that it was empty; both end the refresh
	 * animation and advance startPage, so the next pull-up requests the page after the empty one.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				oList.addAll(list);
				tv_nothing.setVisibility(View.GONE);
				lv_inquiry.onRefreshComplete();
				sampleListAdapter.notifyDataSetChanged();
				startPage++;

				break;
			case 2:
				// startPage is still 1 only when the empty page was the first one after a reset,
				// so the empty image shows; a later empty page only gets a toast.
				if (startPage == 1) {
					lv_inquiry.onRefreshComplete();
					tv_nothing.setVisibility(View.VISIBLE);
					// The reset list is empty now: the old rows go too.
					sampleListAdapter.notifyDataSetChanged();
				} else {
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT)
							.show();
				}
				startPage++;
				break;

			default:
				break;
			}

		};

	};

	public static ShipFragment getInstance() {

		if (null == shipFragment)
			return new ShipFragment();
		return shipFragment;
	}

	/**
	 * Both lists are created here so the adapter and the handler can read them before any fetch
	 * has run.
	 */
	public ShipFragment() {

		oList = new ArrayList<OfferPartBean>();
		list = new ArrayList<OfferPartBean>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ship_quote_layout, container,
				false);
		return rootView;
	}

	/**
	 * Takes the first stored User row, whose phone and token getMessage sends; with an empty
	 * table, user keeps its earlier value, which is null on first run.
	 */
	private void initView() {
		db = FinalDb.create(getActivity());
		List<User> list = db.findAll(User.class);

		if (list.size() != 0) {
			user = list.get(0);
		}
		tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
		lv_inquiry = (PullToRefreshListView) rootView
				.findViewById(R.id.lv_inquiry);
		lv_inquiry.getRefreshableView().setSelector(
				android.R.color.transparent);
		// Mode BOTH enables both listeners below: pull-down resets to page 1 and pull-up loads
		// startPage. Each first checks that a User row exists, and otherwise just ends the refresh
		// with a login prompt.
		lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
		lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (db.findAll(User.class).size() != 0) {
					// A pull-down starts over at page 1 with a fresh list; the old rows go at once.
					oList = new ArrayList<OfferPartBean>();
					sampleListAdapter.notifyDataSetChanged();
					startPage = 1;
					getMessage(startPage);
				} else {

					lv_inquiry.onRefreshComplete();
					Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (db.findAll(User.class).size() != 0) {
					getMessage(startPage);

				} else {
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}

			}
		});

		sampleListAdapter = new SampleListAdapter();
		lv_inquiry.setAdapter(sampleListAdapter);
		lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						PurchaseDetailActivity.class);
				// The pull-to-refresh list puts its header row at position 0 of the inner
				// ListView, so position - 1 is the index into oList.
				intent.putExtra("OfferPartBean",
						oList.get(position - 1));
				intent.putExtra("from", "delivery");
				// Request code 1; onActivityResult reloads from page 1 whatever the code or
				// result.
				startActivityForResult(intent, 1);
			}
		});

	}

	@Override
	protected void prepareFetchData(boolean forceUpdate) {
		// Always passes true to the base class, whatever forceUpdate the caller gave.
		super.prepareFetchData(true);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Becoming visible re-reads the stored user and reloads from page 1. The adapter may not
		// exist yet if this runs before initView, hence the null check, and no fetch is made
		// without a user.
		if (isVisibleToUser) {
			Log.e("setUserVisibleHint", "setUserVisibleHint");
			db = FinalDb.create(getActivity());
			List<User> list = db.findAll(User.class);
			if (list.size() != 0) {
				user = list.get(0);
			}
			oList = new ArrayList<OfferPartBean>();
			if (sampleListAdapter != null) {
				sampleListAdapter.notifyDataSetChanged();
			}
			startPage = 1;
			if (user != null) {
				getMessage(startPage);
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs the same reset as becoming visible, so the list is reloaded from page 1. It uses
		// sampleListAdapter unguarded, so initView must have run first.
		db = FinalDb.create(getActivity());
		List<User> list = db.findAll(User.class);
		if (list.size() != 0) {
			user = list.get(0);
		}
		oList = new ArrayList<OfferPartBean>();
		sampleListAdapter.notifyDataSetInvalidated();
		startPage = 1;
		if (user != null) {
			getMessage(startPage);
		}
	}

	/**
	 * 获取待发货订单列表
	 * 
	 * @param startPage
	 */

	private void getMessage(int startPage) {

		// The startPage parameter shadows the field, so the page sent is the caller's argument.
		// The params are built before the request is made, so user must be non-null here.
		OkHttpClientManager.getAsyn("https://api.shop.example/buyer/orders?",
				new OkHttpClientManager.StringCallback() {
					@Override
					public void onFailure(Request request, IOException e) {
						// A network failure only ends the refresh and shows a toast; startPage is
						// not advanced, so the next pull-up requests the same page again.
						lv_inquiry.onRefreshComplete();
						Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String response) {
						Log.e("response", response);
						Gson gson = new Gson();
						try {

							JSONObject object = new JSONObject(response);
							// Only a message of ok counts as success; any other message text is
							// shown as a toast and the list is left unchanged.
							if (object.getString("message").equals("ok")) {
								total_pages = object.getInt("total_pages");
								// A non-empty data array reaches the handler as message 1, with
								// the rows in the list field; an empty array becomes message 2.
								if (object.getJSONArray("data") != null
										&& object.getJSONArray("data").length() != 0) {
									list = new ArrayList<OfferPartBean>();
									list = gson
											.fromJson(
													object.getJSONArray("data")
															.toString(),
													new TypeToken<List<OfferPartBean>>() {
													}.getType());

									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}

							} else {
								lv_inquiry.onRefreshComplete();
								Toast.makeText(getActivity(),
										object.getString("message"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A malformed response is only printed; no handler message is sent, so
							// startPage stays the same.
							e.printStackTrace();
						}

					}

				}, new OkHttpClientManager.Param("phone", user.getPhone_full()),
				new OkHttpClientManager.Param("status", "to_deliver"),
				new OkHttpClientManager.Param("page", startPage + ""),
				new OkHttpClientManager.Param("size", pageSize + ""),
				new OkHttpClientManager.Param("token", user.getToken()));
	}

	/**
	 * Adapter for the parts nested inside one order row. It holds the parts list it was given and
	 * caches each row's views in a ListItemView tag, so a recycled row skips findViewById.
	 */
	public class FootviewAdapter extends BaseAdapter {

		private List<OfferPart> plist;
		private ListItemView listItemView = null;

		public FootviewAdapter() {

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
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OfferPart object = (OfferPart) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.part_list_item, parent, false);
				listItemView = new ListItemView();
				creatView(convertView, listItemView);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			listItemView.tv_name.setText(object.getPart_name());
			listItemView.tv_num.setText(object.getQuantity());
			// The part picture field is appended to a fixed image host to form the URL.
			listItemView.iv_logo.setImageURI(Uri
					.parse("https://ssl.part.picture.shop.example/" + object.getPart_picture()));
			return convertView;
		}

		private void creatView(View rowView, ListItemView listItemView) {
			listItemView.tv_name = (TextView) rowView
					.findViewById(R.id.tv_partname);

			listItemView.tv_num = (TextView) rowView
					.findViewById(R.id.tv_num);
			listItemView.tv_class = (TextView) rowView
					.findViewById(R.id.tv_class);
			listItemView.iv_logo = (SimpleDraweeView) rowView
					.findViewById(R.id.iv_logo);
		}

		public final class ListItemView {
			public SimpleDraweeView iv_logo;
			public TextView tv_name;
			public TextView tv_num;
			public TextView tv_class;
		}

	}

	/**
	 * Adapter for the outer order list, backed directly by the oList field rather than a copy, so
	 * it follows each reassignment once notified.
	 */
	private class SampleListAdapter extends BaseAdapter {

		private int count = 0;
		private FootviewAdapter adapter;

		@Override
		public int getCount() {
			return oList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return oList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@SuppressWarnings("static-access")
		@Override
		public View getView(int index, View view, ViewGroup arg2) {
			// Recycled views are reused as they are; child views are looked up again on every call
			// because no holder is kept.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.offered_item_layout, null);
			}
			final OfferPartBean bean = oList.get(index);

			TextView tv_carName = (TextView) view.findViewById(R.id.tv_carName);
			tv_carName.setText(bean.getModel_title());

			// 状态
			TextView tv_offered = (TextView) view.findViewById(R.id.tv_offered);
			// DIY
			LinearLayout ll_diy = (LinearLayout) view.findViewById(R.id.ll_diy);
			// 零件列表
			ListView lv_part = (ListView) view.findViewById(R.id.lv_part);

			// DIY图标
			SimpleDraweeView iv_log = (SimpleDraweeView) view
					.findViewById(R.id.iv_log);
			// 零件名称
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			// 零件价格
			TextView tv_price = (TextView) view.findViewById(R.id.tv_price);

			TextView tv_change = (TextView) view.findViewById(R.id.tv_change);
			tv_change.setText("联系卖家");
			tv_change.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Contact seller: if no Friend row has the seller's id, the seller is first
					// saved to the local Friend table. In both cases a private RongIM conversation
					// is then opened with the seller's id and name.
					Boolean has = false;
					List<Friend> friendList = db.findAll(Friend.class);
					for (int i = 0; i < friendList.size(); i++) {
						if (friendList.get(i).getId().equals(bean.getSeller_id())) {
							has = true;
						}
					}

					if (has) {
						RongIM.getInstance().startConversation(getActivity(),
								Conversation.ConversationType.PRIVATE,
								bean.getSeller_id(),
								bean.getSeller_name());
					} else {
						Friend friend = new Friend();
						friend.setId(bean.getSeller_id());
						friend.setName(bean.getSeller_name());
						friend.setIcon(bean.getSeller_avatar());
						db.save(friend);
						RongIM.getInstance().startConversation(getActivity(),
								Conversation.ConversationType.PRIVATE,
								bean.getSeller_id(),
								bean.getSeller_name());
					}

				}
			});

			// 显示报价状态
			tv_offered.setText(bean.getStatus_text());
			tv_price.setText(bean.getAmount_text() + "");
			// DIY orders show one block with the first part's name and the brand logo, so getParts
			// must have at least one entry; other orders list all their parts through a new
			// FootviewAdapter.
			if (bean.getPart_type().equals("DIY")) {
				lv_part.setVisibility(View.GONE);
				ll_diy.setVisibility(View.VISIBLE);
				tv_name.setText(bean.getParts().get(0).getPart_name());
				iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.shop.example/"
						+ bean.getBrand_logo()));
			} else {
				ll_diy.setVisibility(View.GONE);
				lv_part.setVisibility(View.VISIBLE);
				adapter = new FootviewAdapter(bean.getParts());
				lv_part.setAdapter(adapter);
				// Tapping a part opens the same detail screen as tapping the row, for the order at
				// this row's index, read from oList at the moment of the tap.
				lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getActivity(),
								PurchaseDetailActivity.class);
						intent.putExtra("OfferPartBean",
								oList.get(index));
						intent.putExtra("from", "delivery");
						startActivityForResult(intent, 1);
					}
				});

			}

			return view;
		}

	}

	@Override
	public void loadData() {
		// initView runs here rather than in onCreateView, so the views and adapter exist only once
		// loadData has been called.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Passes true, which the override above forwards unchanged to the base class.
		prepareFetchData(true);
	}
}
