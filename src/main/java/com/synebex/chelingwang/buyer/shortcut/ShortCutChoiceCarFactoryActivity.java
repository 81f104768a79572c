/*
 * Shows the factories of the brand passed in under "lv_car", each as a row holding the factory
 * name and its own nested list of series. When type is "opportunity", tapping a series opens the
 * opportunity filter with a new CarBean built from that series. Otherwise it opens the series
 * screen with the brand, factory, series and type. The factory list comes straight from the brand
 * object, and nothing is fetched here.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.bean.FactoriesBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;
import com.synebex.chelingwang.seller.opportunity.OpportunityFilterActivity;

import java.util.ArrayList;
import java.util.List;

public class ShortCutChoiceCarFactoryActivity extends BaseActivity {
	private CarBean carBean;
	private List<FactoriesBean> factoriesBeans = new ArrayList<FactoriesBean>();
	private ImageView iv_return;
	private SVProgressHUD loading;
	private ListView lv_car;
	private FactoryAdapter factoryAdapter;
	private String type;
	private String domian;
	private int parentPosition;
	private List<SeriesBean> seriesBeans = new ArrayList<SeriesBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_short_cut_choice_car_factory);
		carBean = (CarBean) getIntent().getSerializableExtra("lv_car");
		type = getIntent().getStringExtra("type");
		// Replaces the empty list with the brand's own factories, so the adapter shows exactly
		// what the previous screen sent.
		factoriesBeans = carBean.getFactories();
		initView();
	}

	private void initView() {
		loading = new SVProgressHUD(this);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_car = (ListView) findViewById(R.id.lv_car);
		factoryAdapter = new FactoryAdapter();
		lv_car.setAdapter(factoryAdapter);
	}

	/**
	 * Adapter for one factory's series. It reuses the brand row layout but hides the logo view,
	 * showing only the name.
	 */
	private class MySeriesAdapter extends BaseAdapter{
		private List<SeriesBean> list;
		public MySeriesAdapter(List<SeriesBean> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layout = LayoutInflater.from(
					ShortCutChoiceCarFactoryActivity.this).inflate(
					R.layout.ll_choice_car, null);
			TextView tv_carName = (TextView) layout
					.findViewById(R.id.tv_carName);
			SimpleDraweeView car_logo = (SimpleDraweeView) layout
					.findViewById(R.id.car_logo);
			car_logo.setVisibility(View.GONE);
			tv_carName.setText(list.get(position).getName());
			return layout;
		}
	}

	private class FactoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return factoriesBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return factoriesBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int parentposition, View convertView,ViewGroup parent) {
			View layout = LayoutInflater.from(
					ShortCutChoiceCarFactoryActivity.this).inflate(
							R.layout.ll_choicecar_factory, null);

			TextView tv_first = (TextView) layout.findViewById(R.id.tv_first);
			ListView  lv_seriesBeans= (ListView) layout.findViewById(R.id.lv_seriesBeans);
			tv_first.setText(factoriesBeans.get(parentposition).getName());
			 // Each factory row gets its own series adapter and click listener, built anew
			 // whenever the row is drawn.
			 MySeriesAdapter adapter=new MySeriesAdapter(factoriesBeans.get(parentposition).getSeries()); 
			 lv_seriesBeans.setAdapter(adapter);
			 lv_seriesBeans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						// type must be non-null here, since equals is called on it.
						if (type.equals("opportunity")) {
							Intent intent=new Intent(ShortCutChoiceCarFactoryActivity.this,OpportunityFilterActivity.class);
							// The opportunity filter receives only an id and a name: the series
							// id, and the factory and series names joined with no separator, e.g.
							// factory "X" and series "Y" give "XY".
							CarBean c=new CarBean();
							c.setId(factoriesBeans.get(parentposition).getSeries().get(position).getId());
							c.setName(factoriesBeans.get(parentposition).getName()+factoriesBeans.get(parentposition).getSeries().get(position).getName());
							Log.e("log","**"+factoriesBeans.get(parentposition).getName()+factoriesBeans.get(parentposition).getSeries().get(position).getName());
							intent.putExtra("carBean", c);
							startActivity(intent);
						} else {
							Intent intent = new Intent(ShortCutChoiceCarFactoryActivity.this,
									ShortCutChoiceCarSeriesActivity.class);
							// The series screen gets the full brand, the chosen factory and
							// series, and the same type value.
							intent.putExtra("carBean", carBean);
							intent.putExtra("factoriesBeans", factoriesBeans.get(parentposition));
							intent.putExtra("Series", factoriesBeans.get(parentposition).getSeries().get(position));
							intent.putExtra("type", type);
							startActivity(intent);
						}
					}
				});
			return layout;
		}

	}
}
