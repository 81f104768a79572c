/*
 * Lets the user tick any number of province-city pairs and hands back the ticked ones as the
 * "list" result. onCreate reads any earlier choice, turns on multiple choice and requests the
 * regions. Message 1 flattens provinces and cities into areas and row names in one pass, then
 * re-ticks the earlier picks. Confirm rebuilds list from the checked rows, and finish always
 * returns list with RESULT_OK.
 */
package com.synebex.chelingwang.seller.opportunity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.extra.bean.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择报价机会的区域: 省市列表多选, 返回选中的城市 (extra "list", 不选为全国)
 */
public class AreaChoiceListActivity extends BaseActivity {
    private ImageView iv_return;
    private ListView lv_area;
    private TextView tv_comfirm;
    private SVProgressHUD loading;
    /**
     * Starts as the caller's earlier choice and becomes the confirmed one. finish returns whatever
     * it holds, so leaving without confirming hands the earlier choice back unchanged.
     */
    private ArrayList<Address> list = new ArrayList<>();
    /**
     * 省份, 及每个省份的城市 (AreaChoiceListCallback 填入)
     */
    List<String> provinces = new ArrayList<>();
    /**
     * cities.get(i) holds the cities of provinces.get(i), so both lists must keep the same length
     * and order.
     */
    List<ArrayList<String>> cities = new ArrayList<>();
    /**
     * 列表的每一行: 省份和城市
     */
    private ArrayList<Address> areas = new ArrayList<>();
    String toast;
    /**
     * 1 区域加载完成, 3 提示toast
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissed for every message, so both success and error end the spinner.
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    // Row i and areas.get(i) describe the same pair because both are filled in one
                    // pass. Provinces [A, B] with cities [[x], [y, z]] give rows "A x", "B y" and
                    // "B z".
                    ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < provinces.size(); i++) {
                        for (String city : cities.get(i)) {
                            Address address = new Address();
                            address.setProvince(provinces.get(i));
                            address.setCity(city);
                            areas.add(address);
                            names.add(provinces.get(i) + " " + city);
                        }
                    }
                    lv_area.setAdapter(new ArrayAdapter<String>(AreaChoiceListActivity.this,
                            android.R.layout.simple_list_item_multiple_choice, names));
                    // 回填已选的区域
                    for (int i = 0; i < areas.size(); i++) {
                        for (Address chosen : list) {
                            // Matches city and province together, so a city name that exists in
                            // two provinces ticks only the right row.
                            if (areas.get(i).getCity().equals(chosen.getCity())
                                    && areas.get(i).getProvince().equals(chosen.getProvince())) {
                                lv_area.setItemChecked(i, true);
                            }
                        }
                    }
                    break;
                case 3:
                    Toast.makeText(AreaChoiceListActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_choice_list);
        if (getIntent().getSerializableExtra("list") != null) {
            list = (ArrayList<Address>) getIntent().getSerializableExtra("list");
        }
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv_area = (ListView) findViewById(R.id.lv_area);
        // Multiple-choice mode is what lets setItemChecked and isItemChecked keep a tick per row.
        lv_area.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tv_comfirm = (TextView) findViewById(R.id.tv_comfirm);
        tv_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list means that confirming with nothing ticked returns an empty list.
                list = new ArrayList<>();
                for (int i = 0; i < areas.size(); i++) {
                    if (lv_area.isItemChecked(i)) {
                        list.add(areas.get(i));
                    }
                }
                finish();
            }
        });
        // The spinner stays up until the handler's next message dismisses it.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.enqueue(new Request.Builder().url("https://api.carparts.example/regions").build(),
                new AreaChoiceListCallback(this));
    }

    /**
     * 返回键也带回所选区域, 筛选页总是读取结果
     */
    @Override
    public void finish() {
        // Sends list with RESULT_OK on every exit path, including back and the return arrow.
        Intent intent = new Intent();
        intent.putExtra("list", list);
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
