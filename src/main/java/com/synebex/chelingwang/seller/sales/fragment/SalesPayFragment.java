/*
 * Shows the seller's orders with status "to_pay" in a pull-to-refresh list, loaded page by page
 * from a remote API. getMessage sends the request; its callback stores the parsed page in list and
 * the order counts in fields, then posts a message to handler. The handler appends that page to
 * oList, which backs the adapter, advances startPage, and pushes the counts to SalesInfoFragment.
 * A pull-down, a result from the detail screen, or the tab becoming visible resets oList and
 * reloads from page 1, while a pull-up requests the current startPage. Each of these re-reads the
 * stored User first, and loadData must have run initView before the views and adapter are touched.
 */
package com.synebex.chelingwang.seller.sales.fragment;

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
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;
import com.synebex.chelingwang.seller.sales.activity.SalesDetailActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesPayFragment extends BaseFragement {
	private View rootView;
	private PullToRefreshListView lv_inquiry;
	private ImageView iv_nothing;

	public static SalesPayFragment payFragment;

	/**
	 * Returns payFragment when it is set; otherwise builds a new fragment without storing it, so
	 * in that case each call yields a separate instance.
	 */
	public static SalesPayFragment getInstance() {
		return payFragment == null ? new SalesPayFragment() : payFragment;
	}

	private SampleListAdapter sampleListAdapter;
	private FinalDb db;
	private User user;
	/**
	 * oList holds every page loaded since the last reload and is the adapter's data; reloads
	 * replace it with a new list rather than clearing it. list holds only the latest page, waiting
	 * to be appended by the handler.
	 */
	private List<OfferPartBean> oList = new ArrayList<OfferPartBean>();
	private List<OfferPartBean> list = new ArrayList<OfferPartBean>();

	private TextView tv_more;
	/**
	 * Next page to request: each reload sets it to 1 and the handler increments it after every
	 * response, so a reload followed by one page of rows leaves it at 2 for the next pull-up.
	 */
	private int startPage = 0;// 起始页
	private int pageSize = 10;// 每页显示条数
	/**
	 * Both counts come from the response's list_count object and are shown on the bottom tabs 1
	 * and 3 after each response.
	 */
	private int to_deliver_num = 0; // 待配送订单条数
	private int to_comment_num = 0; // 待评价订单条数
	private int total_pages;

	/**
	 * what 1 means the page had rows; what 2 means the data array was empty.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:// 有订单
				oList.addAll(list);
				iv_nothing.setVisibility(View.GONE);
				lv_inquiry.onRefreshComplete();
				sampleListAdapter.notifyDataSetChanged();
				startPage++;
				SalesInfoFragment.loading.dismiss();
				// 请求完一次之后修改底部条目数量
				SalesInfoFragment.setShowNum(1, to_deliver_num);
				SalesInfoFragment.setShowNum(3, to_comment_num);
				break;
			case 2:// 没订单
				// An empty first page after a reload shows the empty-state image over the already
				// reset list; an empty later page only reports that nothing more is left.
				if (startPage == 1) {
					// 第一页
					lv_inquiry.onRefreshComplete();
					sampleListAdapter.notifyDataSetChanged();
					iv_nothing.setVisibility(View.VISIBLE);
				} else {
					// 已加载了部分数据
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
				}
				// Advanced even on an empty page, so a second pull-up after "no more" asks for the
				// page after that one.
				startPage++;
				SalesInfoFragment.loading.dismiss();
				// 请求完一次之后修改底部条目数量
				SalesInfoFragment.setShowNum(1, to_deliver_num);
				SalesInfoFragment.setShowNum(3, to_comment_num);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Needs a non-null user, since phone and token are read when the params are built. On "ok" it
	 * saves the counts and sends what 1 or 2; any other message is shown as a toast, and a JSON
	 * error only stops the refresh spinner.
	 */
	private void getMessage(int page) {
		OkHttpClientManager.getAsyn("https://api.shop.example/seller/orders?", new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				lv_inquiry.onRefreshComplete();
				Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String response) {
				Log.e("response", response);
				Gson gson = new Gson();

				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getString("message").equals("ok")) {
						total_pages = jsonObject.getInt("total_pages");
						to_deliver_num = jsonObject.getJSONObject("list_count").getInt("to_deliver");
						to_comment_num = jsonObject.getJSONObject("list_count").getInt("to_comment");
						// org.json's getJSONArray throws when "data" is missing or not an array,
						// so that case goes to the catch block rather than the null test.
						if (jsonObject.getJSONArray("data") == null ||jsonObject.getJSONArray("data").length()==0) {
							handler.sendEmptyMessage(2);
						} else {
							list = new ArrayList<OfferPartBean>();
							// Parsed into the field before the message is sent, so the handler
							// appends exactly this page.
							list = gson.fromJson(jsonObject.getJSONArray("data").toString(),
									new TypeToken<List<OfferPartBean>>() {
									}.getType());
							handler.sendEmptyMessage(1);
						}
					} else {
						lv_inquiry.onRefreshComplete();
						Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					lv_inquiry.onRefreshComplete();
					e.printStackTrace();
				}

			}

		}, new OkHttpClientManager.Param("phone", user.getPhone_full()),
				new OkHttpClientManager.Param("status", "to_pay"),
				new OkHttpClientManager.Param("page", page + ""),
				new OkHttpClientManager.Param("size", pageSize + ""),
				new OkHttpClientManager.Param("token", user.getToken()));
	}

	public SalesPayFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the child views are bound later in initView.
		rootView = View.inflate(getContext(), R.layout.fragment_quote_layout, null);
		return rootView;
	}

	/**
	 * Takes the first stored User; when none is stored, user keeps its earlier value. Mode BOTH
	 * enables pull-down to reload and pull-up to load the next page.
	 */
	private void initView(View rootView) {
		// 获取Fianl数据
		db = FinalDb.create(getContext());
		List<User> userList = db.findAll(User.class);
		if (userList.size() != 0)
			user = userList.get(0);
		iv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
		lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
		lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
		lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
		lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 定义刷新之前动作
				List<User> userList = db.findAll(User.class);
				if (userList.size() != 0) {
					user = userList.get(0);
					// The list is replaced before the request, so page 1 is appended to an empty
					// list.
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
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				List<User> userList = db.findAll(User.class);
				if (userList.size() != 0) {
					user = userList.get(0);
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
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), SalesDetailActivity.class);
				// The click position is shifted by one, so position 1 maps to the first order in
				// oList.
				intent.putExtra("OfferPartBean", oList.get(position - 1));
				intent.putExtra("from", "pay");
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 获取Fianl数据
		db = FinalDb.create(getActivity());
		List<User> userList = db.findAll(User.class);
		if (userList.size() != 0)
			user = userList.get(0);
		oList = new ArrayList<OfferPartBean>();
		sampleListAdapter.notifyDataSetInvalidated();
		if (user != null) {
			startPage = 1;
			getMessage(startPage);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		if (isVisibleToUser) {
			Log.e("setUserVisibleHint", "setUserVisibleHint");
			// 获取Fianl数据
			db = FinalDb.create(getActivity());
			List<User> userList = db.findAll(User.class);
			if (userList.size() != 0)
				user = userList.get(0);
			oList = new ArrayList<OfferPartBean>();
			if (sampleListAdapter != null)
				sampleListAdapter.notifyDataSetChanged();
			if (user != null) {
				startPage = 1;
				getMessage(startPage);
			}

		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Binds one row per order in oList. DIY orders show a single part name and the brand logo;
	 * other orders show a nested list of all their parts.
	 */
	private class SampleListAdapter extends BaseAdapter {
		private int count = 0;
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
		public View getView(final int index, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.offered_item_layout, null);
			}
			OfferPartBean bean = oList.get(index);
			TextView tv_carName, tv_offered, tv_name, tv_price, tv_change;
			LinearLayout ll_diy;
			ListView lv_part;
			SimpleDraweeView iv_log;
			tv_carName = (TextView) view.findViewById(R.id.tv_carName);
			tv_carName.setText(bean.getModel_title());
			tv_offered = (TextView) view.findViewById(R.id.tv_offered);
			ll_diy = (LinearLayout) view.findViewById(R.id.ll_diy);
			lv_part = (ListView) view.findViewById(R.id.lv_part);
			iv_log = (SimpleDraweeView) view.findViewById(R.id.iv_log);
			tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_price = (TextView) view.findViewById(R.id.tv_price);
			tv_change = (TextView) view.findViewById(R.id.tv_change);
			// The change button is always hidden in this list.
			tv_change.setVisibility(View.GONE);
			tv_offered.setText(bean.getStatus_text());
			tv_price.setText(bean.getAmount_text() + "");
			// A DIY row reads only the first part, so its parts list needs at least one entry.
			if (bean.getPart_type().equals("DIY")) {
				lv_part.setVisibility(View.GONE);
				ll_diy.setVisibility(View.VISIBLE);
				tv_name.setText(bean.getParts().get(0).getPart_name());
				iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.shop.example/" + bean.getBrand_logo()));
			} else {
				ll_diy.setVisibility(View.GONE);
				lv_part.setVisibility(View.VISIBLE);
				// A new part adapter is built on every bind, so the field holds only the one for
				// the last row bound.
				adapter = new FootviewAdapter(bean.getParts());
				lv_part.setAdapter(adapter);
				// Tapping any part opens the detail screen for the whole order at index, the same
				// as tapping the row.
				lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
						Intent intent = new Intent(getActivity(), SalesDetailActivity.class);
						intent.putExtra("OfferPartBean", oList.get(index));
						intent.putExtra("from", "pay");
						startActivityForResult(intent, 1);
					}
				});
			}

			return view;
		}

	}

	/**
	 * Lists the parts of one order. Each inflated row keeps a ListItemView in its tag, so a
	 * recycled row skips the findViewById lookups.
	 */
	public class FootviewAdapter extends BaseAdapter {
		private ListItemView listItemView = null;
		private List<OfferPart> plist;

		public FootviewAdapter(List<OfferPart> parts) {
			this.plist = parts;
		}

		public FootviewAdapter() {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 初始化数据
			// 逐个匹配列表子项中的控件
			OfferPart object = (OfferPart) getItem(position);
			// The holder is created only when a row is first inflated; recycled rows reuse the one
			// stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent, false);
				listItemView = new ListItemView();
				creatView(convertView, listItemView);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.tv_name.setText(object.getPart_name());
			listItemView.tv_num.setText(object.getQuantity());
			listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.shop.example/" + object.getPart_picture()));
			return convertView;
		}

		/**
		 * Fills the holder's fields from the row layout once, when the row is created.
		 */
		private void creatView(View rowView, ListItemView listItemView) {
			// 逐个匹配列表子项中的控件
			listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
			listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
			listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
			listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);
		}

		public final class ListItemView { // 自定义控件集合
			public TextView tv_name;
			public TextView tv_num;
			public TextView tv_class;
			public SimpleDraweeView iv_logo;

		}
	}

	@Override
	public void loadData() {
		initView(rootView);
	}

	@Override
	protected void prepareFetchData(boolean forceUpdate) {
		super.prepareFetchData(true);
	}

}
