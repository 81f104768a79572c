/*
 * Lets the seller tick car series, grouped by factory, for the brand chosen on the previous
 * screen, and sends the ticked series with that brand to MyShopActivity. onCreate reads the
 * brand's factories, the brand and the existing scopes from the intent, and marks every series
 * already covered by a scope. It then hands the factories to EListAdapter, which also serves as
 * the child click listener. The select-all button and the save button both work on the same
 * factories list the adapter shows, and save reads each series' isChecked flag from it.
 */
package com.synebex.chelingwang.seller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.seller.activity.adapter.EListAdapter;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.bean.FactoriesBean;
import com.synebex.chelingwang.seller.bean.SellerscopesBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import java.util.ArrayList;

public class ChoiceCarExpandableActivity extends BaseActivity {
    private ImageView iv_return;
    private ExpandableListView lv_expand;
    private EListAdapter adapter;
    private TextView tv_quanxuan;
    private TextView tv_baocun;
    /**
     * Replaced by the intent's list in onCreate; the adapter and the save handler then share this
     * one object.
     */
    private ArrayList<FactoriesBean> factories = new ArrayList<FactoriesBean>();
    private ArrayList<SeriesBean> result = new ArrayList<SeriesBean>();
    private ArrayList<SellerscopesBean> scopes = new ArrayList<SellerscopesBean>();
    private CarBean carBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_car_expandable);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        factories = (ArrayList<FactoriesBean>) getIntent().getSerializableExtra("lv_car");
        carBean = (CarBean) getIntent().getSerializableExtra("carband");
        scopes = (ArrayList<SellerscopesBean>) getIntent().getSerializableExtra("scopes");
        // Pre-marking runs only when scopes were passed and are non-empty. A series is marked when
        // its id equals any id in any scope's series_ids, e.g. a scope with ids 12 and 30 marks
        // the series whose id is 30. This loop only sets marks and never clears them.
        if (!(scopes == null) && scopes.size() != 0) {
            for (int i = 0; i < factories.size(); i++) {
                for (int j = 0; j < factories.get(i).getSeries().size(); j++) {
                    for (int h = 0; h < scopes.size(); h++) {
                        for (int k = 0; k < scopes.get(h).getSeries_ids().length; k++) {
                            if (factories.get(i).getSeries().get(j).getId().equals(scopes.get(h).getSeries_ids()[k])) {
                                factories.get(i).getSeries().get(j).setIsChecked(true);
                            }
                        }
                    }
                }
            }
        }
        lv_expand = (ExpandableListView) findViewById(R.id.lv_expand);
        adapter = new EListAdapter(this, factories);
        lv_expand.setAdapter(adapter);
        // Called only after the scope marks are set on the series and after the adapter is
        // attached to the list.
        adapter.checkAllChild();
        lv_expand.setGroupIndicator(null);
        // The adapter itself receives child clicks.
        lv_expand.setOnChildClickListener(adapter);
        tv_quanxuan = (TextView) findViewById(R.id.tv_quanxuan);
        tv_quanxuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.parentSelectAll();
            }
        });
        tv_baocun = (TextView) findViewById(R.id.tv_baocun);
        tv_baocun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects ticked series in group order, then child order within each group, into
                // a fresh list on each tap.
                result = new ArrayList<SeriesBean>();
                for (int i = 0; i < factories.size(); i++) {
                    for (int j = 0; j < factories.get(i).getSeries().size(); j++) {
                        if (factories.get(i).getSeries().get(j).isChecked()) {
                            result.add(factories.get(i).getSeries().get(j));
                        }
                    }
                }
                Intent intent = new Intent(ChoiceCarExpandableActivity.this, MyShopActivity.class);
                // The ticked list goes with the brand to MyShopActivity; an empty list is sent if
                // nothing is ticked.
                intent.putExtra("SeriesBean", result);
                intent.putExtra("carband", carBean);
                startActivity(intent);
            }
        });
    }
}
