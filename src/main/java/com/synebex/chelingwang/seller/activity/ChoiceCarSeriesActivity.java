/*
 * Shows the received series list as a multiple-choice list and ticks every row whose id appears in
 * scopes. On save it writes each row's state into its SeriesBean, collects the ticked ones, and
 * launches MyShopActivity with them and the "carband" extra passed through. Row i of the list is
 * always series i, and both loops rely on that.
 */
package com.synebex.chelingwang.seller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 选车-选择车系界面: the series of one factory ("lv_car", titled "car_name"), those in "scopes"
 * ticked; 保存 hands the ticked series to MyShopActivity as ChoiceCarExpandableActivity does.
 */
public class ChoiceCarSeriesActivity extends AppCompatActivity {
    private ListView lv_car;
    private List<SeriesBean> seriesList = new ArrayList<SeriesBean>();
    /**
     * Stays empty when "scopes" is absent, so no row starts ticked.
     */
    private ArrayList<SeriesBean> scopes = new ArrayList<SeriesBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_car_series);
        seriesList = (List<SeriesBean>) getIntent().getSerializableExtra("lv_car");
        if (getIntent().hasExtra("scopes")) {
            scopes = (ArrayList<SeriesBean>) getIntent().getSerializableExtra("scopes");
        }
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("car_name"));
        ((ImageView) findViewById(R.id.iv_return)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Names are added in list order, so list position i matches seriesList index i.
        List<String> names = new ArrayList<String>();
        for (SeriesBean series : seriesList) {
            names.add(series.getName());
        }
        lv_car = (ListView) findViewById(R.id.lv_car);
        lv_car.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv_car.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Rows are matched by id with equals. For example, series ids A, B, C with scopes [C] tick
        // only row 2.
        for (int i = 0; i < seriesList.size(); i++) {
            for (SeriesBean scope : scopes) {
                if (scope.getId().equals(seriesList.get(i).getId())) {
                    lv_car.setItemChecked(i, true);
                }
            }
        }
        findViewById(R.id.tv_baocun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<SeriesBean> result = new ArrayList<SeriesBean>();
                for (int i = 0; i < seriesList.size(); i++) {
                    // The ticked state is stored on every bean, including the unticked ones,
                    // before only the ticked ones are collected.
                    seriesList.get(i).setIsChecked(lv_car.isItemChecked(i));
                    if (lv_car.isItemChecked(i)) {
                        result.add(seriesList.get(i));
                    }
                }
                // MyShopActivity is launched rather than a result being returned, and this screen
                // is not finished.
                Intent intent = new Intent(ChoiceCarSeriesActivity.this, MyShopActivity.class);
                intent.putExtra("SeriesBean", result);
                // "carband" is forwarded unchanged from this screen's own intent.
                intent.putExtra("carband", getIntent().getSerializableExtra("carband"));
                startActivity(intent);
            }
        });
    }
}
