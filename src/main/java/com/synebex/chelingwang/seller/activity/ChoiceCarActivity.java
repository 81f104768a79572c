/*
 * Shows a letter-grouped list of car brands fetched from the server and opens the factory and
 * series picker for the tapped brand. onCreate reads the seller's current scopes from the intent,
 * wires the views and starts the request. The network callback fills brands and posts message 1 or
 * 2 to handler, which either sorts and redraws the list or shows an error toast. BrandAdapter
 * draws rows from brands and answers the letter lookups used both for row headers and for the
 * SideBar jump. The toast field carries the error text from the callback to the handler.
 */
package com.synebex.chelingwang.seller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.bean.SellerscopesBean;
import com.synebex.chelingwang.widget.PinyinComparator;
import com.synebex.chelingwang.widget.SideBar;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceCarActivity extends AppCompatActivity{

    private ImageView iv_return;
    private ListView lv_car;
    private BrandAdapter brandAdapter;
    //a-b-c排序
    private PinyinComparator pinyinComparator;
    /**
     * Base prefix read from the response's domain field; each row's logo URI is this string
     * followed by the brand's logo path.
     */
    private String domian;
    /**
     * Filled in the response callback in server order, then sorted in place in handler case 1;
     * adapter rows, click positions and letter lookups all index this list in that sorted order.
     */
    private List<CarBean> brands =new ArrayList<CarBean>();
    /**
     * Existing scopes received from the caller; this screen does not read them, it only forwards
     * them on item click so the next screen can pre-tick series.
     */
    private ArrayList<SellerscopesBean> scopes =new ArrayList<SellerscopesBean>();
    /**
     * Written by the request callback just before message 2 is sent, then read by handler case 2
     * for the toast text.
     */
    private String toast;
    private SVProgressHUD loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_car);
        pinyinComparator = new PinyinComparator();
        // The cast is unchecked; if the caller passed no scopes extra this is null, and null is
        // what gets forwarded on item click.
        scopes= (ArrayList<SellerscopesBean>) getIntent().getSerializableExtra("scopes");
        initView();
    }

    private void initView() {
        loading=new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the tapped brand's factories, the brand itself and the scopes to
                // ChoiceCarExpandableActivity; position counts rows of the sorted brands list.
                Intent intent = new Intent(ChoiceCarActivity.this, ChoiceCarExpandableActivity.class);
                intent.putExtra("lv_car", (Serializable) brands.get(position).getFactories());
                intent.putExtra("carband", brands.get(position));
                intent.putExtra("scopes",scopes);
                startActivity(intent);
            }
        });
        SideBar sideBar = (SideBar) findViewById(R.id.id_sidebar);
        final TextView dialog = (TextView) findViewById(R.id.id_apha_dialog);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Finds the first row filed under the touched letter; -1 means no brand has that
                // letter, so the list is left where it is.
                int position = brandAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    lv_car.setSelection(position);
                }
            }
        });
        // Started after the adapter is attached, so results arriving later land in a list that is
        // already shown.
        getMessage();
    }
    //请求网络获取数据
    private void getMessage() {
        // The HUD stays up until handler case 1 or case 2 dismisses it.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.carparts.example/cars/brands", new OkHttpClientManager.StringCallback() {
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
                    // Only a message of ok is parsed as data; any other message text becomes the
                    // toast shown by case 2.
                    if(object.getString("message").equals("ok")){
                        domian = object.getString("domain");
                        JSONObject jsonObject = object.getJSONObject("data");
                        // data maps each group letter to an array of brand objects, and the key is
                        // stored as each brand's sort letter, e.g. key B holding two objects adds
                        // two CarBeans whose sortLetters is B.
                        Iterator<String> it = jsonObject.keys();
                        while (it.hasNext()) {
                            //如果其他数据需要更改相应变量即可
                            String key = it.next();
                            String value = jsonObject.getString(key);
                            final JSONArray array = jsonObject.getJSONArray(key);
                            for (int i = 0; i < array.length(); i++) {
                                final JSONObject jsonobject = array.getJSONObject(i);
                                CarBean carBean = new CarBean();
                                // Gson fills the bean from the object's JSON text, replacing the
                                // empty bean made on the line above.
                                carBean = new Gson().fromJson(jsonobject.toString(), new TypeToken<CarBean>() {
                                }.getType());
                                carBean.setSortLetters(key);
                                brands.add(carBean);
                            }
                        }
                        handler.sendEmptyMessage(1);
                    }else {
                        toast=object.getString("message");
                        handler.sendEmptyMessage(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    /**
     * Built during construction on the main thread, so handleMessage runs there and may touch the
     * list and views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    // Sorts the whole list once, after every group has been appended, then
                    // redraws.
                    Collections.sort(brands, pinyinComparator);
                    brandAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    loading.dismiss();
                    Toast.makeText(ChoiceCarActivity.this,toast,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    /**
     * Adapts brands to rows and offers two letter lookups; getPositionForSection serves both
     * getView and the SideBar listener.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(ChoiceCarActivity.this).inflate(R.layout.ll_choice_car, null);
            TextView tv_first;
            TextView tv_carName;
            SimpleDraweeView car_logo;
            tv_first = (TextView) view.findViewById(R.id.tv_first);
            tv_carName = (TextView) view.findViewById(R.id.tv_carName);
            car_logo = (SimpleDraweeView) view.findViewById(R.id.car_logo);
            // domian and the logo path are joined with no separator added, so any slash between
            // them must come from one of the two strings.
            Uri uri = Uri.parse(domian + brands.get(position).getLogo());
            car_logo.setImageURI(uri);
            // A row shows its letter header only when it is the first row with that letter: with
            // sorted letters A, A, B the lookup for B returns 2, so row 2 shows B, while row 1's
            // lookup for A returns 0, so row 1 hides its header.
            int myPostion = brandAdapter.getPositionForSection(brands.get(position).getSortLetters().charAt(0));
            Log.e("myPostion", brands.get(position).getSortLetters());
            if (myPostion == position) {
                tv_first.setVisibility(View.VISIBLE);
                tv_first.setText(brands.get(position).getSortLetters());
            } else {
                tv_first.setVisibility(View.GONE);
            }
            tv_carName.setText(brands.get(position).getName());
            return view;
        }

        public int getSectionForPosition(int position) {
            // Returns the char code of the first sort letter as the section number, e.g. A gives
            // 65.
            return brands.get(position).getSortLetters().charAt(0);
        }

        public int getPositionForSection(int section) {
            // Scans from the top and returns the first match, so each call walks up to the whole
            // list, and getView makes one such call per row.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = brands.get(i).getSortLetters();
                // The stored letter is upper-cased before it is compared with section, which is a
                // char code such as 66 for B.
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }
    }


}
