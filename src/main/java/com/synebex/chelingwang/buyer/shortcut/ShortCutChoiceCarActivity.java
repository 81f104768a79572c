/*
 * Downloads the car brand list, grouped by key, and shows it sorted, with a letter header on the
 * first row of each group and a side bar that jumps to a letter. The network callback parses each
 * group into CarBeans tagged with their key and appends them to brands, then posts message 1 to
 * the handler, which sorts the list and refreshes the adapter; errors post message 3 to show a
 * toast. Tapping a brand opens the factory screen, passing the brand and the type received from
 * the caller.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.widget.PinyinComparator;
import com.synebex.chelingwang.widget.SideBar;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortCutChoiceCarActivity extends BaseActivity {
	private List<CarBean> brands = new ArrayList<CarBean>();
	private BrandAdapter brandAdapter;
	private ListView lv_car;
	private PinyinComparator pinyinComparator;
	private SVProgressHUD loading;
	private ImageView iv_return;
	private String type;
	private String toast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_short_car_choice_car);
		pinyinComparator = new PinyinComparator();
		// type drives no choice in this screen; it is forwarded unchanged to the factory screen
		// when a brand is tapped.
		type = getIntent().getStringExtra("type");
		initView();
		
	}

	private void initView() {
		loading = new SVProgressHUD(this);
		iv_return=(ImageView)findViewById(R.id.iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_car = (ListView) findViewById(R.id.lv_car);
		brandAdapter = new BrandAdapter();
		lv_car.setAdapter(brandAdapter);

		lv_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				Intent intent = new Intent(ShortCutChoiceCarActivity.this,
						ShortCutChoiceCarFactoryActivity.class);
				// The factory screen reads
				// the extra back with getSerializableExtra("lv_car").
				intent.putExtra("lv_car", brands.get(position));
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
		SideBar sideBar = (SideBar) findViewById(R.id.id_sidebar);
		TextView dialog = (TextView) findViewById(R.id.id_apha_dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {

				// Only the first character of the touched letter is used. A result of -1 means no
				// brand starts with it, and the list stays where it is.
				int position = brandAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					lv_car.setSelection(position);
				}
			}

		});
		getMessage();
	}

	/**
	 * Image host prefix from the response's domain field, set before any brand is added; the
	 * adapter prepends it to each logo path.
	 */
	private String domian;

	private void getMessage() {
		loading.showWithStatus("请稍后");
		OkHttpClientManager.getAsyn("https://api.autoshop.example/cars/brands",
				new OkHttpClientManager.StringCallback() {
					@Override
					public void onFailure(Request request, IOException e) {
						toast = "您的网络有问题";
						handler.sendEmptyMessage(3);
					}

					@Override
					public void onResponse(String response) {
						Log.e("response", response);
						try {
							JSONObject object = new JSONObject(response);
							String message = object.getString("message");
							if (message.equals("ok")) {
								domian = object.getString("domain");
								// The data object maps each key to an array of brands, e.g.
								// {"A":[...],"B":[...]}, and every brand in the "B" array gets
								// sort letter "B".
								JSONObject jsonObject = object
										.getJSONObject("data");
								Iterator<String> it = jsonObject.keys();
								while (it.hasNext()) {
									String key = it.next();
									jsonObject.getString(key);
									JSONArray array = jsonObject.getJSONArray(key);
									for (int i = 0; i < array.length(); i++) {
										JSONObject jsonobject = array.getJSONObject(i);
										Gson gson = new Gson();
										Type type = new TypeToken<CarBean>() {
										}.getType();
										CarBean carBean = gson.fromJson(jsonobject.toString(),
												type);
										carBean.setSortLetters(key);
										brands.add(carBean);
									}
								}
								// Sorting and refreshing are left to the handler so they run on
								// the thread that created it, the one that owns the list view;
								// here brands is only appended to.
								handler.sendEmptyMessage(1);
							} else {
								toast = object.getString("message");
								handler.sendEmptyMessage(3);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}
	  /**
     * 车品牌列表数据
     *
     */

	private class BrandAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return brands.size();
		}

		@Override
		public Object getItem(int position) {
			return brands.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so nothing from a
			// recycled row carries over.
			View layout = LayoutInflater.from(
					ShortCutChoiceCarActivity.this).inflate(
					R.layout.ll_choice_car, null);
			TextView tv_first = (TextView) layout.findViewById(R.id.tv_first);
			TextView tv_carName = (TextView) layout
					.findViewById(R.id.tv_carName);
			SimpleDraweeView car_logo = (SimpleDraweeView) layout.findViewById(R.id.car_logo);
			Uri uri = Uri.parse(domian+brands.get(position).getLogo());
			car_logo.setImageURI(uri);

			// The letter header appears only on the first row of each letter group. For example,
			// if rows 0 to 2 are all "A", only row 0 shows it. This relies on brands already being
			// sorted.
			int myPostion = brandAdapter.getPositionForSection((brands
					.get(position).getSortLetters().charAt(0)));
			if (myPostion == position) {
				tv_first.setVisibility(View.VISIBLE);
				tv_first.setText(brands.get(position).getSortLetters());
			} else {
				tv_first.setVisibility(View.GONE);
			}
			tv_carName.setText(brands.get(position).getName());
			return layout;
		}


		/**
		 * Returns the raw character code of the first sort letter as the section number, e.g. 65
		 * for "A".
		 */
		public int getSectionForPosition(int position) {
			return brands.get(position).getSortLetters().charAt(0);
		}

		/**
		 * A linear scan returns the first row whose upper-cased sort letter equals the section
		 * character, or -1 if none does. Because brands is sorted, that row starts its letter
		 * group.
		 */
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = brands.get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}

			return -1;

		}
	}
	/**
	 * Created as a field, so it is bound to the Looper of the thread constructing the activity.
	 * Message 1 means brands is filled, and 3 means toast holds the text to show.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				loading.dismiss();
				Collections.sort(brands, pinyinComparator);
				brandAdapter.notifyDataSetChanged();
				break;
			case 3:
				loading.dismiss();
				Toast.makeText(ShortCutChoiceCarActivity.this, toast,
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
}
