/*
 * Lists the signed-in buyer's orders that await receipt in a pull-to-refresh list, and lets the
 * buyer confirm receipt of each one. getMessage fetches one page of orders with status to_receive,
 * and its callback puts the parsed page in the shared list field and posts message 1 or 2 to the
 * handler. The handler appends the page to oList, advances startPage and pushes the to_pay,
 * to_receive and to_comment counts to the hosting screen. Becoming visible, returning from the
 * detail screen, pulling down and confirming receipt each reset oList and set startPage to 1
 * before fetching, while pulling up fetches the next page. The user field, read from the first
 * FinalDb User row, must be set before getMessage or receiveMethod runs, because both read its
 * phone and token.
 */
package com.synebex.chelingwang.buyer.purchase.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.synebex.chelingwang.buyer.purchase.PurchaseFragment;
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseActivity;
import com.synebex.chelingwang.buyer.purchase.activity.PurchaseDetailActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backs the to-receive tab, and SampleListAdapter renders oList, the pages gathered so far.
 */
public class ReceiverFragment extends BaseFragement{
	private FinalDb db;
	private View rootView;
	private int total_pages;
	private ImageView iv_return;
	private ImageView tv_nothing;
	private User user;
	private PullToRefreshListView lv_inquiry;
	private SampleListAdapter sampleListAdapter;
	/**
	 * All rows shown so far, appended page by page in the handler and replaced by a new empty list
	 * on every reload.
	 */
	private List<OfferPartBean> oList = new ArrayList<OfferPartBean>();
	/**
	 * Holds only the most recent page parsed in getMessage until the handler appends it to oList.
	 */
	private List<OfferPartBean> list = new ArrayList<OfferPartBean>();
	public static ReceiverFragment receiverFragment;
	/**
	 * startPage is the next page to request, and the handler raises it after every reply, empty or
	 * not; pageSize is sent as the page size.
	 */
	private int startPage = 0, pageSize = 10;
	private TextView tv_more;
	/**
	 * Counts copied from the list_count object of the latest ok reply and shown by the hosting
	 * screen.
	 */
	private int to_pay_num = 0;
	private int to_receive_num = 0;
	private int to_comment_num = 0;

	/**
	 * Returns the static receiverFragment if it is set, and otherwise a new instance, which this
	 * method does not store.
	 */
	public static ReceiverFragment getInstance() {
		return receiverFragment == null ? new ReceiverFragment() : receiverFragment;
	}
	/**
	 * Received pages change the list and views only through this handler, so those updates run on the
	 * handler's thread rather than inside the network callback.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					// Appends rather than replaces, so a pull-up page lands after the rows already
					// shown.
					oList.addAll(list);
					tv_nothing.setVisibility(View.GONE);
					lv_inquiry.onRefreshComplete();
					sampleListAdapter.notifyDataSetChanged();
					startPage ++;
					// Pushes the counts from the latest response to the hosting tab strip's slots
					// 0, 2 and 3, even when this page is empty.
					if (getActivity() instanceof PurchaseActivity) {
						PurchaseActivity.setShowNum(0,to_pay_num);
						PurchaseActivity.setShowNum(2,to_receive_num);
						PurchaseActivity.setShowNum(3,to_comment_num);
					} else {
						PurchaseFragment.setShowNum(0,to_pay_num);
						PurchaseFragment.setShowNum(2,to_receive_num);
						PurchaseFragment.setShowNum(3,to_comment_num);
					}
					break;
				// The reply was ok but its data array was empty.
				case 2:
					// With startPage at 1 the empty reply was for the first page, so there are no
					// orders at all and the empty image shows; on a later page it only means the
					// end was reached.
					if (startPage == 1) {
						lv_inquiry.onRefreshComplete();
						tv_nothing.setVisibility(View.VISIBLE);
						// The reset list is empty now: the old rows go too.
						sampleListAdapter.notifyDataSetChanged();
					}else {
						lv_inquiry.onRefreshComplete();
						Toast.makeText(getActivity(), "没有更多了",Toast.LENGTH_SHORT).show();
					}
					// Raised here too, so after an empty page 2 the next pull-up asks for page 3.
					startPage ++;
					if (getActivity() instanceof PurchaseActivity) {
						PurchaseActivity.setShowNum(0,to_pay_num);
						PurchaseActivity.setShowNum(2,to_receive_num);
						PurchaseActivity.setShowNum(3,to_comment_num);
					} else {
						PurchaseFragment.setShowNum(0,to_pay_num);
						PurchaseFragment.setShowNum(2,to_receive_num);
						PurchaseFragment.setShowNum(3,to_comment_num);
					}
					break;
				default:
					break;
			}
		};
	};
	/**
	 * Sends the signed-in user's phone and token with status to_receive, the given page number and
	 * pageSize. Only replies whose message is "ok" reach the handler.
	 */
	private void getMessage(final int startPage) {
		OkHttpClientManager.getAsyn("https://api.carparts.example/buyer/orders?", new OkHttpClientManager.StringCallback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				lv_inquiry.onRefreshComplete();
				Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onResponse(String response) {
				Log.e("response",response);
				Gson gson=new Gson();
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					// Any message other than "ok" is shown to the user as a toast.
					if (jsonObject.getString("message").equals("ok")) {
						total_pages = jsonObject.getInt("total_pages");
						to_pay_num = jsonObject.getJSONObject("list_count").getInt("to_pay");  
						to_comment_num = jsonObject.getJSONObject("list_count").getInt("to_comment");   
						to_receive_num = jsonObject.getJSONObject("list_count").getInt("to_receive");
						// An empty data array is reported as message 2. A non-ok message
						// shows a toast and ends the refresh; a JSON error leaves the refresh
						// indicator running.
						if (jsonObject.getJSONArray("data") == null || jsonObject.getJSONArray("data").length() == 0) {
							handler.sendEmptyMessage(2);
						}else {
							list =  new ArrayList<OfferPartBean>();
							// Gson maps each element of data to an OfferPartBean.
							list= gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<OfferPartBean>>(){}.getType());
							handler.sendEmptyMessage(1);
						}
						
					}else {
						lv_inquiry.onRefreshComplete();
						Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("phone",user.getPhone_full()),new OkHttpClientManager.Param("status","to_receive"),new OkHttpClientManager.Param("page", startPage+""),new OkHttpClientManager.Param("size",pageSize+""),new OkHttpClientManager.Param("token",user.getToken()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are only looked up later in initView, which runs from loadData.
		rootView = inflater.inflate(R.layout.receiver_quote_layout, container, false);
		return rootView;
	};

	/**
	 * Wires up the list views and the refresh listener, and creates the adapter that
	 * setUserVisibleHint and the reloads notify.
	 */
	private void initView() {
		tv_nothing = (ImageView) rootView.findViewById(R.id.tv_nothing);
		lv_inquiry = (PullToRefreshListView) rootView.findViewById(R.id.lv_inquiry);
		lv_inquiry.getRefreshableView().setSelector(android.R.color.transparent);
		// BOTH turns on pull-down, which reloads, and pull-up, which loads the next page.
		lv_inquiry.setMode(PullToRefreshBase.Mode.BOTH);
		lv_inquiry.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A stored User row counts as being signed in, and without one the refresh stops
				// at once with a sign-in toast.
				if (db.findAll(User.class).size() != 0) {
					// The accumulated list is replaced before page 1 is fetched, so the reload
					// does not append onto old rows, and the old rows go at once.
					oList = new ArrayList<OfferPartBean>();
					sampleListAdapter.notifyDataSetChanged();
					startPage = 1;
					getMessage(startPage);
				}else {
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Fetches whatever page startPage points at now; after page 1 has loaded this is
				// 2.
				if (db.findAll(User.class).size() != 0) {
					getMessage(startPage);
				}else {
					lv_inquiry.onRefreshComplete();
					Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
				}
			}
		});
		sampleListAdapter = new SampleListAdapter();
		lv_inquiry.setAdapter(sampleListAdapter);
	}
	/**
	 * Draws one card per order in oList, with a different body for DIY orders and for part lists.
	 */
	private class SampleListAdapter extends BaseAdapter {
		private FootviewAdapter adapter;
		private int offset = 0;
		
		@Override
		public int getCount() {
			return oList.size();
		}
		
		@Override
		public Object getItem(int index) {
			return oList.get(index);
		}
		
		@Override
		public long getItemId(int index) {
			return index;
		}
		@Override
		public View getView(final int index, View vi, ViewGroup arg2) {
			// A recycled row is reused as it is, and every field below is set again on each call,
			// so no old values carry over.
			if (vi==null) {
				LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.offered_item_layout, null);
			}
			if (oList.size() != 0) {
				final OfferPartBean bean = oList.get(index);
				TextView tv_carName = (TextView) vi.findViewById(R.id.tv_carName);
				tv_carName.setText(bean.getModel_title());
				TextView tv_offered=(TextView)vi.findViewById(R.id.tv_offered);
				LinearLayout ll_diy = (LinearLayout) vi.findViewById(R.id.ll_diy);
				ListView lv_part = (ListView) vi.findViewById(R.id.lv_part);
				SimpleDraweeView iv_log = (SimpleDraweeView) vi.findViewById(R.id.iv_log);
				TextView tv_name = (TextView) vi.findViewById(R.id.tv_name);
				TextView tv_price = (TextView) vi.findViewById(R.id.tv_price);
				TextView tv_change = (TextView) vi.findViewById(R.id.tv_change);
				// Every row here gets a confirm-receipt button whose dialog is tied to this
				// order's id.
				tv_change.setText("确认收货");
				tv_change.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog("请在实际收验货品后再确认收货，否则可能会钱货两空，您是否确认收货？",bean.getId());
					}
				});
				tv_offered.setText(bean.getStatus_text());
				tv_price.setText(""+bean.getAmount_text());
				// DIY orders show only the first part's name and the brand logo. Other orders show
				// all their parts in a nested list.
				if (bean.getPart_type().equals("DIY")) {
					lv_part.setVisibility(View.GONE);
					ll_diy.setVisibility(View.VISIBLE);
					tv_name.setText(bean.getParts().get(0).getPart_name());
					iv_log.setImageURI(Uri.parse("https://ssl.auto.picture.carparts.example/"+bean.getBrand_logo()));
				}else {
					ll_diy.setVisibility(View.GONE);
					lv_part.setVisibility(View.VISIBLE);
					// A new FootviewAdapter is built for each bind, because the nested list shows
					// a different order's parts each time.
					adapter = new FootviewAdapter(bean.getParts());
					lv_part.setAdapter(adapter);
					lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent intent = new Intent(getActivity(), PurchaseDetailActivity.class);
							// Uses the order index this row was bound with, because the click
							// position belongs to the nested part list.
							intent.putExtra("OfferPartBean",oList.get(index));
							intent.putExtra("from", "receive");
							// Request code 1, and onActivityResult reloads from page 1 whatever
							// the result.
							startActivityForResult(intent, 1);
						}
					});
				}
				// Set again on every bind; each listener maps the click the same way, so the last
				// one set is the one that acts.
				lv_inquiry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(getActivity(), PurchaseDetailActivity.class);
						// the pull-to-refresh header occupies position 0
						intent.putExtra("OfferPartBean",oList.get(position-1));
						intent.putExtra("from", "receive");
						startActivityForResult(intent, 1);
					}
				});
			}
			return vi;
		}
	}  
	/**
	 * Shows a confirmation prompt, and only the positive button sends the receive request for the
	 * given order id.
	 */
	protected void dialog(String message, final String id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				receiveMethod(id);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Posts to the order's receive endpoint with the user's phone and token, then on an ok reply
	 * reloads the list from page 1 so the received order drops out.
	 */
	private void receiveMethod(String id) {
		OkHttpClientManager.postAsyn("https://api.carparts.example/buyer/orders/"+id+"/receive", new OkHttpClientManager.StringCallback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onResponse(String response) {
				Log.e("response",response);
				Gson gson=new Gson();
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					if (jsonObject.getString("message").equals("ok")) {
						// The old rows go first, as in onActivityResult.
						oList = new ArrayList<OfferPartBean>();
						// Invalidated, unlike the notifyDataSetChanged used elsewhere, but both
						// make the list read the new empty oList.
						sampleListAdapter.notifyDataSetInvalidated();
						startPage = 1;
						getMessage(startPage);
						Toast.makeText(getActivity(), "确认收货成功", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new OkHttpClientManager.Param("phone", user.getPhone_full()),new OkHttpClientManager.Param("token",user.getToken()));
	}
	
	/**
	 * Runs after the detail screen opened from a row returns, and reloads page 1 whatever the
	 * result, since the order may have changed there.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reads the user again, because the user may have signed in or out while the detail screen
		// was open.
		db = FinalDb.create(getActivity());
		List<User> list = db.findAll(User.class);
		if (list.size() != 0) {
			user = list.get(0);
		}
		oList = new ArrayList<OfferPartBean>();
		sampleListAdapter.notifyDataSetInvalidated();
		startPage = 1;
		// Without a stored user nothing is fetched, and the list stays empty after the reset.
		if (user != null) {
			getMessage(startPage);
		}
	}

	/**
	 * On each switch to this tab, reloads the user and page 1, so the counts and rows match the
	 * server.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			Log.e("setUserVisibleHint","setUserVisibleHint");
			db = FinalDb.create(getActivity());
			List<User> list = db.findAll(User.class);
			if (list.size() != 0) {
				user = list.get(0);
			}
			oList = new ArrayList<OfferPartBean>();
			// The adapter is only created in initView, so this hint can arrive before it exists.
			if (sampleListAdapter != null) {
				sampleListAdapter.notifyDataSetChanged();
			}
			startPage = 1;
			if (user != null) {
				getMessage(startPage);
			}
		}
		// Runs after the reload has started, for both true and false.
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void loadData() {
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		prepareFetchData(true);
	}

	@Override
	protected void prepareFetchData(boolean forceUpdate) {
		super.prepareFetchData(true);
	}
	
	/**
	 * Lists the parts of one non-DIY order inside its card, with the part name, quantity and
	 * picture on each row.
	 */
	public class FootviewAdapter extends BaseAdapter {
		private List<OfferPart> plist;
		private ListItemView listItemView = null;
		public FootviewAdapter(List<OfferPart> list){
			this.plist=list;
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
			// Returns 0 for every position, and the nested list relies only on positions.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OfferPart bean=(OfferPart) getItem(position);
			// The ListItemView holder is stored in the row's tag, so recycled rows skip
			// findViewById.
			if (convertView==null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.part_list_item, parent,false);
				listItemView = new ListItemView();
				creatView(convertView, listItemView);
				convertView.setTag(listItemView);
			}else {
				listItemView = (ListItemView)convertView.getTag();
			}
			listItemView.tv_name.setText(bean.getPart_name());
			listItemView.tv_num.setText(bean.getQuantity());
			listItemView.iv_logo.setImageURI(Uri.parse("https://ssl.part.picture.carparts.example/"+bean.getPart_picture()));
			return convertView;
		}
		/**
		 * Looks up the row's views once into the holder, including tv_class, which getView leaves
		 * unchanged.
		 */
		private void creatView(View rowView, ListItemView listItemView) {
			listItemView.tv_name=(TextView) rowView.findViewById(R.id.tv_partname);
			listItemView.tv_num=(TextView) rowView.findViewById(R.id.tv_num);
			listItemView.tv_class=(TextView) rowView.findViewById(R.id.tv_class);
			listItemView.iv_logo=(SimpleDraweeView)rowView.findViewById(R.id.iv_logo);
		}
		/**
		 * Keeps the looked-up views of one part row.
		 */
		public final class ListItemView{
			public TextView tv_name,tv_num,tv_class;
			public SimpleDraweeView iv_logo;
		}
	}
}
