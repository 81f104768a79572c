/*
 * Lists the brands in the seller's business scope, one row per brand with its count of chosen
 * series, and opens the screens that change it. loadData runs initView, which reads the stored
 * user, wires the list and the add button, and fetches the seller info. Message 1 redraws after
 * that fetch replaces scopes. getMyData posts one brand's series ids, and message 2 toasts and
 * fetches again. scopes is read by the adapter, by both click handlers and by the fetch callback.
 */
package com.synebex.chelingwang.seller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.activity.ChoiceCarActivity;
import com.synebex.chelingwang.seller.activity.ChoiceCarExpandableResultActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.bean.SellerscopesBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import java.io.IOException;
import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经营范围: the brands the seller sells (the "sellerscopes" of /seller/info). 添加 opens the brand
 * list, a brand opens its series; either saves back through MyShopActivity.onNewIntent into
 * getMyData. Handler messages: 1 scopes loaded, 2 scope saved, 3 toast.
 */
public class BusinessScopeFragment extends BaseFragement {
    /**
     * initView looks up every view through this field, so onCreateView must have run first.
     */
    private View rootView;
    private ListView lv_scope;
    private ScopeAdapter adapter;
    private User user;
    /**
     * Each fetch replaces this list with a new one rather than changing it in place. The adapter
     * reads the field on every call, so it always sees the current list. It starts empty, so no
     * rows show before the first load.
     */
    private ArrayList<SellerscopesBean> scopes = new ArrayList<SellerscopesBean>();
    /**
     * The callback stores the text here before sending message 3, which shows it.
     */
    String toast;

    public static BusinessScopeFragment getInstance() {
        return new BusinessScopeFragment();
    }

    /**
     * The no-argument constructor binds to the looper of the thread that creates the fragment.
     * Network results are handed over by message number.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_LONG).show();
                    // Fetching again after a save refreshes the rows with the server's new series
                    // counts.
                    getMessage();
                    break;
                case 3:
                    Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params from the container are applied.
        rootView = View.inflate(getContext(), R.layout.fragment_business_scope, null);
        return rootView;
    }

    private void initView() {
        // Requires at least one stored user; the first one supplies the phone and token for every
        // request here.
        user = FinalDb.create(getActivity()).findAll(User.class).get(0);
        lv_scope = (ListView) rootView.findViewById(R.id.lv_scope);
        adapter = new ScopeAdapter();
        lv_scope.setAdapter(adapter);
        lv_scope.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChoiceCarExpandableResultActivity.class);
                // Passes the tapped SellerscopesBean itself as the "brand" extra, which works
                // because it is Serializable.
                intent.putExtra("brand", scopes.get(position));
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChoiceCarActivity.class);
                // Hands the whole current scope list to the brand screen.
                intent.putExtra("scopes", scopes);
                startActivity(intent);
            }
        });
        getMessage();
    }

    private void getMessage() {
        OkHttpClientManager.getAsyn("https://api.partsmall.example/seller/info?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Toast.makeText(getActivity(), "您的网络有问题", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a message of "ok" counts as success; any other text becomes the toast.
                    if (jsonObject.getString("message").equals("ok")) {
                        // Parses only data.sellerscopes into a new list and swaps it in, so the
                        // notify in message 1 shows the new rows.
                        scopes = new Gson().fromJson(jsonObject.getJSONObject("data").getJSONArray("sellerscopes").toString(),
                                new TypeToken<ArrayList<SellerscopesBean>>() {
                                }.getType());
                        handler.sendEmptyMessage(1);
                    } else {
                        toast = jsonObject.getString("message");
                        handler.sendEmptyMessage(3);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, which leaves the old list on screen.
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /** Saves the brand ("carband") with the series ticked for it ("SeriesBean"); none ticked removes it. */
    public void getMyData(Intent intent) {
        ArrayList<SeriesBean> series = (ArrayList<SeriesBean>) intent.getSerializableExtra("SeriesBean");
        CarBean carBean = (CarBean) intent.getSerializableExtra("carband");
        user = FinalDb.create(getActivity()).findAll(User.class).get(0);
        // Joins the ids with commas and no separator before the first: ids 12 and 30 give "12,30".
        // An empty list sends series_ids as an empty string.
        StringBuilder ids = new StringBuilder();
        for (SeriesBean bean : series) {
            ids.append(ids.length() == 0 ? "" : ",").append(bean.getId());
        }
        // A form-encoded POST carrying phone, token, and the id and name of the brand from the
        // carband extra.
        Request request = new Request.Builder().url("https://api.partsmall.example/seller/scopes")
                .post(new FormEncodingBuilder().add("phone", user.getPhone_full()).add("token", user.getToken())
                        .add("brand_id", carBean.getId()).add("brand_name", carBean.getName())
                        .add("series_ids", ids.toString()).build()).build();
        // The response goes to BusinessScopeCallback, which is given this fragment.
        OkHttpClientManager.enqueue(request, new BusinessScopeCallback(this));
    }

    private class ScopeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return scopes.size();
        }

        @Override
        public Object getItem(int position) {
            return scopes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the platform's two-line row: text1 holds the brand name and text2 the length of
            // series_ids, so three ids show 已选3个车系.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(scopes.get(position).getBrand_name());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText("已选" + scopes.get(position).getSeries_ids().length + "个车系");
            return convertView;
        }
    }

    @Override
    public void loadData() {
        initView();
    }
}
