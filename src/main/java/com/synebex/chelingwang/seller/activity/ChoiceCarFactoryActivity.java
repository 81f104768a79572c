/*
 * Lets the user pick a car factory from a list and then moves on to choosing that factory's
 * series. The factory list and an optional list of series scopes arrive as serialized intent
 * extras. Each row shows a factory name. A tap opens ChoiceCarSeriesActivity with that factory's
 * series and name, and passes the scopes along when there are any. FactoryAdapter reads the
 * activity's factories field directly, so that field must be filled before the adapter is attached
 * in initView.
 */
package com.synebex.chelingwang.seller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.synebex.chelingwang.seller.bean.FactoriesBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *选车-选择厂家界面
 */

public class ChoiceCarFactoryActivity extends AppCompatActivity {
    private ImageView iv_return;
    private String domian;
    private SVProgressHUD loading;
    private ListView lv_car;
    private FactoryAdapter factoryAdapter;
/**
 * Starts empty, but onCreate overwrites it with the "lv_car" extra. getSerializableExtra returns
 * null when the extra is absent, so this default does not survive a launch without that extra.
 */
private List<FactoriesBean> factories=new ArrayList<FactoriesBean>();
    /**
     * Only forwarded to the series screen, and only when it is non-null and holds at least one
     * entry.
     */
    private ArrayList<SeriesBean> scopes=new ArrayList<SeriesBean>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_car_factory);
        // Must run before initView(), because the adapter reads factories directly and the factory
        // list passed under "lv_car" replaces the empty default here.
        factories = (List<FactoriesBean>) this.getIntent().getSerializableExtra("lv_car");
        // Can be null when the launching intent has no "scopes" extra; the click handler checks
        // for this before forwarding.
        scopes = (ArrayList<SeriesBean>) this.getIntent().getSerializableExtra("scopes");
        initView();
    }

    private void initView(){
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        // Finishing simply pops this screen, returning to whichever activity launched it.
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lv_car = (ListView) findViewById(R.id.lv_car);
        factoryAdapter = new FactoryAdapter();
        lv_car.setAdapter(factoryAdapter);
        lv_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChoiceCarFactoryActivity.this, ChoiceCarSeriesActivity.class);
                // An empty scopes list is treated like a missing one: the next screen then gets no
                // "scopes" extra at all.
                if(null!=scopes&&scopes.size()!=0){
                    intent.putExtra("scopes", scopes);
                }
                // The series list goes out under the same "lv_car" key this screen reads its own
                // list from. The Serializable cast forces the putExtra(String, Serializable)
                // overload.
                intent.putExtra("lv_car", (Serializable) factories.get(position).getSeries());
                intent.putExtra("car_name", factories.get(position).getName());
                startActivity(intent);
            }
        });
    }


    /**
     * Rows map one-to-one onto factories by position, and getItem returns the factory bean itself.
     */
    private class FactoryAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return factories.size();
        }

        @Override
        public Object getItem(int position) {
            return factories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener selects the factory by position, not
            // by id.
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View inflate = LayoutInflater.from(ChoiceCarFactoryActivity.this).inflate(R.layout.ll_choice_car, null);
            TextView tv_carName = (TextView) inflate.findViewById(R.id.tv_carName);
            SimpleDraweeView car_logo = (SimpleDraweeView) inflate.findViewById(R.id.car_logo);
            // The row layout includes a logo view, which is hidden here so factory rows show only
            // the name.
            car_logo.setVisibility(View.GONE);
            tv_carName.setText(factories.get(position).getName());
            return inflate;
        }
    }
}
