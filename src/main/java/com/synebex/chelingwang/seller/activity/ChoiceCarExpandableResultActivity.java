/*
 * Shows the factories and series of one brand taken from an existing seller scope, with that
 * scope's series pre-ticked, and sends the ticked series to MyShopActivity on save. onCreate
 * builds a stub brand from the scope, attaches EListAdapter to the still-empty factories list and
 * starts the request. The callback parses brand entries into list and posts message 1 or 2 to
 * handler. Case 1 marks series in the first entry and copies its factories into the shown list,
 * and case 2 shows the error text. Save collects checked series from factories the same way the
 * selection screen does.
 */
package com.synebex.chelingwang.seller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.seller.activity.adapter.EListAdapter;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.bean.FactoriesBean;
import com.synebex.chelingwang.seller.bean.SellerscopesBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceCarExpandableResultActivity extends BaseActivity {
    private ImageView iv_return;
    private ExpandableListView lv_expand;
    private EListAdapter adapter;
    private TextView tv_quanxuan;
    private TextView tv_baocun;
    private ArrayList<FactoriesBean> factories = new ArrayList<FactoriesBean>();
    private ArrayList<SeriesBean> result = new ArrayList<SeriesBean>();
    /**
     * Scope passed in under the brand extra; its brand id builds the request path, and its
     * series_ids decide which series start ticked.
     */
    private SellerscopesBean bean;
    /**
     * Starts as a stub holding only the scope's brand id and name. The response callback reassigns
     * it to each parsed entry, so after a successful load it holds the last entry parsed.
     */
    private CarBean carBean;
    /**
     * Every brand entry parsed from the response, in key order; handler case 1 uses only the
     * first.
     */
    private List<CarBean> list = new ArrayList<CarBean>();
    private String toast;
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_car_expandable_result);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The caller must pass a SellerscopesBean under brand, because its fields are read on the
        // next lines.
        bean = (SellerscopesBean) getIntent().getSerializableExtra("brand");
        carBean = new CarBean();
        carBean.setId(bean.getBrand_id());
        carBean.setName(bean.getBrand_name());
        // Dismissed in both handler cases.
        loading=new SVProgressHUD(ChoiceCarExpandableResultActivity.this);
        lv_expand = (ExpandableListView) findViewById(R.id.lv_expand);
        // factories stays the same list object. It starts empty and is filled in place in handler case
        // 1.
        adapter = new EListAdapter(this, factories);
        lv_expand.setAdapter(adapter);
        lv_expand.setGroupIndicator(null);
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
                // Gathers checked series in group order, then child order, into a new list; the
                // carBean sent is whatever the field holds at the moment of the tap.
                result = new ArrayList<SeriesBean>();
                for (int i = 0; i < factories.size(); i++) {
                    for (int j = 0; j < factories.get(i).getSeries().size(); j++) {
                        if (factories.get(i).getSeries().get(j).isChecked()) {
                            result.add(factories.get(i).getSeries().get(j));
                        }
                    }
                }
                Intent intent = new Intent(ChoiceCarExpandableResultActivity.this, MyShopActivity.class);
                intent.putExtra("SeriesBean",result);
                intent.putExtra("carband",carBean);
                startActivity(intent);
            }
        });
        getMessage();
    }
    //获取数据
    private void getMessage() {
        // The scope's brand id is appended to the brands path, e.g. id 7 requests brands/7.
        OkHttpClientManager.getAsyn("https://api.carparts.example/cars/brands/" + bean.getBrand_id(), new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                toast="您的网络有问题";
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onResponse(final String response) {
                Log.e("response",response);
                try {
                    JSONObject object = new JSONObject(response);
                    // Any message other than ok becomes the toast for case 2.
                    if (object.getString("message").equals("ok")) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        Iterator<String> it = jsonObject.keys();
                        while (it.hasNext()) {
                            //如果其他数据需要更改相应变量即可
                            String key = it.next();
                            String value = jsonObject.getString(key);
                            final JSONArray array = jsonObject.getJSONArray(key);
                            for (int i = 0; i < array.length(); i++) {
                                final JSONObject jsonobject = array.getJSONObject(i);
                                // Overwrites the carBean field built in onCreate, once for each
                                // parsed entry.
                                carBean = new Gson().fromJson(jsonobject.toString(), new TypeToken<CarBean>() {
                                }.getType());
                                carBean.setSortLetters(key);
                                list.add(carBean);
                            }
                        }
                        handler.sendEmptyMessage(1);
                    }else {
                        toast=object.getString("message");
                        handler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed; this branch sends no handler message.
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Built on the main thread during construction, so both cases run there and can change the
     * adapter's list.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    loading.dismiss();
                    // Reads only list.get(0), so a successful response must hold at least one
                    // brand entry. Each series of that entry whose id matches one of the scope's
                    // series_ids is marked, e.g. ids 5 and 9 tick series 5 and 9 and leave the
                    // rest as parsed.
                    for (int i=0;i<list.get(0).getFactories().size();i++){
                        for (int j=0;j<list.get(0).getFactories().get(i).getSeries().size();j++){
                            for (int k=0;k<bean.getSeries_ids().length;k++){
                                if (list.get(0).getFactories().get(i).getSeries().get(j).getId().equals(bean.getSeries_ids()[k])){
                                    list.get(0).getFactories().get(i).getSeries().get(j).setIsChecked(true);
                                }
                            }
                        }
                    }
                   // The marks set above travel with these factory objects into the shown list.
                   factories.addAll(list.get(0).getFactories());
                    // Runs after factories is filled, because before that the adapter has no children.
                    adapter.checkAllChild();
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    loading.dismiss();
                    Toast.makeText(ChoiceCarExpandableResultActivity.this,toast,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
