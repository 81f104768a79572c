/*
 * Shows an inquiry's parts as a list in which each row holds a nested list of seller offers, lets
 * the buyer choose at most one offer per part, and reports the running total. getView builds each
 * part row and a ChildAdapter for its offers. Checking an offer clears the part's other offers,
 * posts the choice through changeChoose and recomputes the total in price, which calls the
 * CartListener. Lock sets whether the checkboxes can be used, and showList expands or collapses a
 * part. Load-more buttons call getMore, whose page waits in the shared offers field until handler
 * appends it on the adapter's thread.
 */
package com.synebex.chelingwang.buyer.inquirysheet.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.bean.Part;
import com.synebex.chelingwang.buyer.bean.offer;
import com.synebex.chelingwang.buyer.inquirysheet.activity.InquiryDetailActivity;
import com.synebex.chelingwang.comm.user.User;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends BaseAdapter implements
		InquiryDetailActivity.MyLockListener {
	private Context context;
	private ArrayList<Part> parts = new ArrayList<Part>();
	/**
	 * Holds the last page fetched by getMore until handler case 1 appends it to its part; each
	 * response replaces it.
	 */
	private ArrayList<offer> offers = new ArrayList<offer>();
	private CartListener listener;
	/**
	 * Starts at 3 and grows by size after each non-empty page; size is also sent as the page size.
	 */
	private int start = 3;
	private int size = 10;
	private SVProgressHUD loading;
	private FinalDb db;
	private User user;
	private String inquiryPartBeanId;
	/**
	 * Defaults to true, so offers stay unselectable until Lock reports otherwise.
	 */
	private Boolean isLock = true;
	private Boolean isHistory = false;

	/**
	 * Replaces the contents rather than the list reference, because every ChildAdapter reads this
	 * same parts list directly.
	 */
	public void setData(ArrayList<Part> parts) {
		this.parts.clear();
		this.parts.addAll(parts);
		notifyDataSetChanged();
	}

	public void myNotify() {
		notifyDataSetChanged();
	}

	public void addData(ArrayList<Part> parts) {
		this.parts.addAll(parts);
		notifyDataSetChanged();
	}

	/**
	 * Collects every offer whose bidding flag is set, across all parts, in list order.
	 */
	public ArrayList<offer> getSelected() {
		ArrayList<offer> selects = new ArrayList<offer>();
		for (Part part : parts) {
			for (offer product : part.getOffers()) {
				if (product.getBidding()) {
					selects.add(product);
				}
			}
		}
		return selects;
	}

	public interface CartListener {
		void onTotalPriceChange(double price, int n);
	}

	/**
	 * Takes the first stored User row as the account whose phone and token go with every request;
	 * with an empty table, user stays null.
	 */
	public CartAdapter(Context context, String inquiryPartBeanId,
			CartListener listener) {
		this.context = context;
		this.inquiryPartBeanId = inquiryPartBeanId;
		this.listener = listener;
		loading = new SVProgressHUD(context);
		db = FinalDb.create(context);
		List<User> list = db.findAll(User.class);
		if (list.size() != 0) {
			user = list.get(0);
		}
	}

	@Override
	public int getCount() {
		return parts.size();
	}

	@Override
	public Object getItem(int position) {
		return parts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, ignoring convertView, so each refresh rebuilds
		// the row's ListView, footer and ChildAdapter.
		View view = View.inflate(context, R.layout.order_part_item, null);
		final CheckBox storeCheckBox = (CheckBox) view
				.findViewById(R.id.title_cb);
		ListView listView = (ListView) view
				.findViewById(R.id.list_view_products);
		TextView tv_carName = (TextView) view.findViewById(R.id.tv_partname);
		TextView tv_class = (TextView) view.findViewById(R.id.tv_class);
		TextView tv_num = (TextView) view.findViewById(R.id.tv_num);
		SimpleDraweeView logo = (SimpleDraweeView) view
				.findViewById(R.id.iv_logo);
		RelativeLayout rl_show = (RelativeLayout) view
				.findViewById(R.id.rl_show);
		SimpleDraweeView iv_lilogo = (SimpleDraweeView) view
				.findViewById(R.id.iv_lilogo);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
		final Part store = parts.get(position);
		tv_carName.setText(store.getPart_name());
		tv_class.setText(store.getPreference_text());
		tv_num.setText(store.getQuantity());
		logo.setImageURI(Uri.parse("https://ssl.part.picture.shop.example/"
				+ store.getPicture()));
		// Finds the first offer marked for bidding; it decides the part's check state and fills
		// the collapsed summary.
		Boolean hasChecked = false;
		offer o = new offer();
		for (int i = 0; i < store.getOffers().size(); i++) {
			if (store.getOffers().get(i).getBidding()) {
				o = store.getOffers().get(i);
				hasChecked = true;
				break;
			}
		}
		store.setIsCheck(hasChecked);
		storeCheckBox.setChecked(store.getIsCheck());
		// Three display states: expanded offer list; collapsed with the chosen offer's seller and
		// price in rl_show; collapsed with nothing shown when no offer is chosen.
		if (store.getIsShowList()) {
			listView.setVisibility(View.VISIBLE);
		} else if (!store.getIsShowList() && hasChecked) {
			listView.setVisibility(View.GONE);
			iv_lilogo.setImageURI(Uri
					.parse("https://ssl.user.picture.shop.example/"
							+ o.getSeller().getAvatar()));
			tv_name.setText(o.getSeller().getName());
			tv_price.setText(o.getPrice_text());
			rl_show.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.GONE);
			rl_show.setVisibility(View.GONE);
		}
		final ChildAdapter holder = new ChildAdapter(this, position);
		// only parts with more than the initially loaded offers get a "load more" footer
		if (Integer.valueOf(parts.get(position).getOffered()) > 3) {
			LinearLayout footView = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.lv_footer_button, null);
			Button btn_loadmore = (Button) footView
					.findViewById(R.id.btn_loadmore);
			btn_loadmore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getMore(parts.get(position).getId(), position);
				}
			});
			listView.addFooterView(footView);
		}
		listView.setAdapter(holder);
		return view;

	}

	/**
	 * Loads the next page of offers for one part, from the number of offers it already shows.
	 */
	private void getMore(String id, final int position) {
		loading.showWithStatus("请稍后");
		// The offset is the number of offers the part already holds, so with 3 shown and size 10
		// the request asks for the next 10 starting at index 3.
		OkHttpClientManager.getAsyn("https://api.shop.example/buyer/inquiries/" + inquiryPartBeanId
				+ "/offers?", new OkHttpClientManager.StringCallback() {

			@Override
			public void onFailure(Request request, IOException e) {
				loading.dismiss();
			}

			@Override
			public void onResponse(String response) {
				Log.e("response", response);
				Gson gson = new Gson();
				try {
					JSONObject object = new JSONObject(response);
					// Only a message of "ok" counts as success; any other message is shown as a
					// toast.
					if (object.getString("message").equals("ok")) {
						loading.dismiss();
						offers.clear();
						offers = gson.fromJson(object.getJSONArray("data")
										.toString(),
								new TypeToken<List<offer>>() {
								}.getType());
						// A non-empty page posts what=1 with the part position so handler appends
						// it; an empty page posts what=2 for the no-more-offers toast.
						if (offers.size() != 0) {
							start = start + size;
							Message message = new Message();
							message.what = 1;
							message.obj = position;
							handler.sendMessage(message);

						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						loading.dismiss();
						Toast.makeText(context, object.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new OkHttpClientManager.Param("phone", user.getPhone_full()),
				new OkHttpClientManager.Param("part_id", id),
				new OkHttpClientManager.Param("size", size + ""),
				new OkHttpClientManager.Param("offset", parts.get(position).getOffers().size() + ""),
				new OkHttpClientManager.Param("token", user.getToken()));
	}

	/**
	 * Created without an explicit Looper, so it runs on the thread that constructed the adapter,
	 * which is where the parts list and views are changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int position = (Integer) msg.obj;
				// Appends the fetched page to the part, then refreshes so the rebuilt ChildAdapter
				// shows the new offers.
				parts.get(position).getOffers().addAll(offers);
				myNotify();
				break;
			case 2:
				Toast.makeText(context, "没有更多报价信息了", Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Bound to one part index and reads that part's offers live from parts, so changes to the list
	 * appear on the next refresh.
	 */
	public class ChildAdapter extends BaseAdapter {
		private int pposition;
		private CartAdapter adapter;

		public ChildAdapter() {
		}

		public ChildAdapter(CartAdapter adapter, int position) {
			this.pposition = position;
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return parts.get(pposition).getOffers().size();
		}

		@Override
		public Object getItem(int position) {
			return parts.get(pposition).getOffers().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = View.inflate(context, R.layout.child_layout, null);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
			SimpleDraweeView logo = (SimpleDraweeView) view
					.findViewById(R.id.iv_logo);
			final CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.cb_offer);
			RelativeLayout rl_layout = (RelativeLayout) view
					.findViewById(R.id.rl_layout);
			final offer item = parts.get(pposition).getOffers().get(position);
			// The checkbox is set only when the flag is non-null; otherwise it keeps its inflated
			// state.
			if (item.getBidding() != null) {
				checkBox.setChecked(item.getBidding());
			}
			tv_name.setText(item.getSeller().getName());
			tv_price.setText(item.getPrice_text());
			logo.setImageURI(Uri
					.parse("https://ssl.user.picture.shop.example/"
							+ item.getSeller().getAvatar()));
			// Tapping the seller avatar opens a private chat keyed by the seller's id.
			logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RongIM.getInstance().startConversation(context,
							Conversation.ConversationType.PRIVATE,
							item.getSeller().getId(), item.getSeller().getName());
				}
			});
			// Locked live inquiry: checkbox disabled and a row tap shows a toast; unlocked live
			// inquiry: checkbox enabled with the selection listener; locked history: disabled
			// only. An unlocked history inquiry matches none of these branches.
			if (isLock && !isHistory) {
				checkBox.setEnabled(false);
				rl_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(context, "请先解锁订单", Toast.LENGTH_SHORT)
								.show();
					}
				});
			} else if (!isLock && !isHistory) {
				checkBox.setEnabled(true);
				checkBox.setClickable(true);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking keeps one selection per part: clear every flag, set this one,
						// mark the part checked and refresh the parent so the collapsed summary
						// follows.
						if (isChecked) {
							for (int i = 0; i < parts.get(pposition)
									.getOffers().size(); i++) {
								parts.get(pposition).getOffers().get(i)
										.setBidding(false);
							}
							parts.get(pposition).getOffers().get(position)
									.setBidding(true);
							parts.get(pposition).setIsCheck(true);
							adapter.notifyDataSetChanged();
							changeChoose(true, item.getId());
						} else {
							// Unchecking scans the remaining flags; the part is unmarked and the
							// parent refreshed only when no other offer is still chosen.
							Boolean ischeck = false;
							parts.get(pposition).getOffers().get(position)
									.setBidding(false);
							for (int i = 0; i < parts.get(pposition)
									.getOffers().size(); i++) {
								if (parts.get(pposition).getOffers().get(i)
										.getBidding()) {
									ischeck = true;
								}
							}

							if (!ischeck) {
								parts.get(pposition).setIsCheck(false);
								adapter.notifyDataSetChanged();
							}
							changeChoose(false, item.getId());
						}
						// The total is recomputed locally in both branches, before the server
						// answers.
						price();
					}
				});
			} else if (isLock && isHistory) {
				checkBox.setEnabled(false);
			}

			return view;
		}

		/**
		 * Sums quantity times price for every chosen offer in all parts; for example, quantity "2"
		 * with price "15.5" adds 31.0 and counts 1. A non-numeric quantity or price throws
		 * NumberFormatException.
		 */
		private void price() {
			double price = 0;
			int allnum = 0;
			for (int i = 0; i < parts.size(); i++) {
				if (parts.get(i).getOffers().size() != 0) {
					for (int j = 0; j < parts.get(i).getOffers().size(); j++) {
						if (parts.get(i).getOffers().get(j).getBidding()) {
							allnum++;
							int num = Integer.valueOf(parts.get(i)
									.getQuantity());
							double prices = Double.valueOf(parts.get(i)
									.getOffers().get(j).getPrice());
							price = price + num * prices;
						}
					}
				}
			}
			listener.onTotalPriceChange(price, allnum);
		}

		/**
		 * Sends the offer id with bidding true or false; the response only dismisses the progress
		 * HUD or shows the server message, and local selection state is not changed by it.
		 */
		private void changeChoose(boolean b, String id) {
			loading.showWithStatus("请稍后");
			OkHttpClientManager.postAsyn("https://api.shop.example/buyer/inquiries/" + inquiryPartBeanId
					+ "/choose", new OkHttpClientManager.StringCallback() {

				@Override
				public void onFailure(Request request, IOException e) {
					loading.dismiss();
				}

				@Override
				public void onResponse(String response) {
					Log.e("response", response);
					Gson gson = new Gson();
					try {
						JSONObject object = new JSONObject(response);
						if (object.getString("message").equals("ok")) {
							loading.dismiss();
						} else {
							loading.dismiss();
							Toast.makeText(context, object.getString("message"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new OkHttpClientManager.Param("phone", user.getPhone_full()),
					new OkHttpClientManager.Param("offer_id", id),
					new OkHttpClientManager.Param("bidding", String.valueOf(b)),
					new OkHttpClientManager.Param("token", user.getToken()));
		}

	}

	@Override
	public void Lock(Boolean isLock, Boolean isHistory) {
		this.isLock = isLock;
		this.isHistory = isHistory;
		notifyDataSetChanged();
	}

	@Override
	public void showList(int position) {
		// Flips the part's expanded flag; getView then shows either the offer list or the
		// collapsed summary.
		parts.get(position).setIsShowList(!parts.get(position).getIsShowList());
		notifyDataSetChanged();
	}

}
