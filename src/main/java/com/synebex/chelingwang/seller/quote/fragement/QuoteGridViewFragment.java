/*
 * Shows the seller's inquiring offers as a paged grid. initView takes the first stored User from
 * FinalDb and, if one exists, requests page 1; tv_more then requests further pages while startPage
 * does not exceed total_pages. getMessage sends the query asynchronously, and an ok response
 * replaces or extends oList, then posts message 1 so the handler advances startPage and refreshes
 * the grid. GridViewAdapter reads oList directly, and its quote button opens a DIY or a standard
 * detail screen for the chosen offer.
 */
package com.synebex.chelingwang.seller.quote.fragement;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.BlueWare;
import com.blueware.agent.android.instrumentation.JSONArrayInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseFragement;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteGridViewFragment extends BaseFragement {

    private GridView gv_img;
    private FinalDb db;
    private User user;
    private List<OfferPartBean> oList = new ArrayList<>();
    private TextView tv_more;
    private TextView tv_nothing;
    private SVProgressHUD loading;
    private GridViewAdapter gridViewAdapter;
    /**
     * Next page to request. It is set to 1 before the first request and raised only by the handler
     * after a successful page, so a failed request leaves it pointing at the same page.
     */
    private int startPage = 0;
    /**
     * Sent as the size parameter, so each request asks for ten rows.
     */
    private int pageSize = 10;
    /**
     * Page count from the last ok response; it is zero until one arrives, so a tv_more click
     * before then shows the toast.
     */
    private int total_pages;
    private View rootView;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests page 1 here only if a user is already held; otherwise the first request comes
        // from initView.
        if (user != null) {
            startPage = 1;
            getMessage(startPage);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_quote_grid_view, container, false);
        return rootView;
    }



    private void initView(View rootView) {
        // Takes the first User row as the seller; with no rows, user stays null and no request is
        // made, which matters because getMessage reads the user's phone and token.
        db = FinalDb.create(BlueWare.getApplicationContext());
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
            startPage = 1;
            getMessage(startPage);
        }
        tv_nothing = (TextView) rootView.findViewById(R.id.tv_nothing);
        gv_img = (GridView)rootView.findViewById(R.id.gv_img);
        gridViewAdapter = new GridViewAdapter();
        gv_img.setAdapter(gridViewAdapter);
        tv_more = (TextView)rootView.findViewById(R.id.tv_more);
        tv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A further page is requested while a user is stored and startPage is within
                // total_pages. Otherwise a toast says there is no more.
                if (user != null && total_pages >= startPage) {
                    // With total_pages 3, clicks request pages 2 and 3; after page 3 the handler
                    // sets startPage to 4, so the next click falls through to the toast.
                    getMessage(startPage);
                }else {
                    Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * The startPage parameter shadows the field: the request and the replace-or-append choice use
     * the page passed in, while the field is advanced later by the handler. user must be non-null,
     * since its phone and token fill the query parameters.
     */
    private void getMessage(int startPage) {
        OkHttpClientManager.getAsyn("https://api.carparts.example/seller/offers?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On network failure only the HUD is dismissed, if one is set; oList and startPage
                // are unchanged, so tv_more asks for the same page again.
                if (loading != null) {
                    loading.dismiss();
                }
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSONObjectInstrumentation.init(response);
                    // Any message other than ok is shown as a toast and leaves the list untouched.
                    if (jsonObject.getString("message").equals("ok")) {
                        total_pages = jsonObject.getInt("total_pages");
                        if (jsonObject.getJSONArray("data") != null) {
                            // The anonymous TypeToken subclass keeps the generic
                            // List<OfferPartBean> type, so Gson builds a list of beans rather than
                            // of maps.
                            Type type = new TypeToken<List<OfferPartBean>>() {
                            }.getType();
                            // A real JSONArray is serialised through the BlueWare instrumentation.
                            // Page 1 replaces oList; every later page is added to it.
                            List<OfferPartBean> page = gson.fromJson((!(jsonObject.getJSONArray("data") instanceof JSONArray) ? jsonObject.getJSONArray("data").toString() : JSONArrayInstrumentation.toString((JSONArray) jsonObject.getJSONArray("data"))), type);
                            if (startPage == 1) {
                                oList = page;
                            } else {
                                oList.addAll(page);
                            }
                            // UI work is handed to the handler instead of being done in this
                            // callback, and the page counter and grid change only after oList has
                            // been updated.
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed or missing field is only logged; oList and startPage do not
                    // change.
                    e.printStackTrace();
                }
            }
        },
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("status", "inquiring"),
                new OkHttpClientManager.Param("page", startPage + ""),
                new OkHttpClientManager.Param("size", pageSize + ""),
                new OkHttpClientManager.Param("token", user.getToken()));
    }
    /**
     * Created without a Looper argument, so it handles messages on the thread that constructs the
     * fragment; message 1 is the only one acted on.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // Advancing here, only after a page was parsed, is what makes the next tv_more
                    // click ask for the following page.
                    startPage++;
                    gridViewAdapter.notifyDataSetChanged();
                    // An empty list shows the empty image and hides tv_more; a list with rows
                    // shows tv_more again.
                    if (oList.size() != 0) {
                        tv_nothing.setVisibility(View.GONE);
                        tv_more.setVisibility(View.VISIBLE);
                    } else {
                        tv_nothing.setVisibility(View.VISIBLE);
                        tv_more.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Reads oList on every call, so after notifyDataSetChanged the grid shows oList as it then
     * stands.
     */
    private class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return oList.size();
        }

        @Override
        public Object getItem(final int position) {
            return oList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is not reused; position is final
            // so the click listener can read it later.
            final View view  = LayoutInflater.from(getContext()).inflate(R.layout.offer_part_item,null);

            final TextView tv_carName = (TextView) view.findViewById(R.id.tv_partName);

            final TextView tv_add = (TextView) view.findViewById(R.id.tv_add);
            tv_add.setText("报价");
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offers whose part type is exactly DIY open QuoteDIYDetailActivity and all
                    // others open QuoteDetailActivity; both receive the bean and from set to
                    // order.
                    if(oList.get(position).getPart_type().equals("DIY")){
                        Intent intent = new Intent(getContext(), QuoteDIYDetailActivity.class);
                        intent.putExtra("OfferPartBean", oList.get(position));
                        intent.putExtra("from","order");
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(getContext(), QuoteDetailActivity.class);
                        intent.putExtra("OfferPartBean",oList.get(position));
                        intent.putExtra("from","order");
                        startActivity(intent);
                    }
                }
            });
            SimpleDraweeView car_logo = (SimpleDraweeView) view.findViewById(R.id.iv_logo);
            // brand_logo is a path appended to the image host, and the SimpleDraweeView loads the
            // resulting URI.
            final Uri uri = Uri.parse("https://pictures.carparts.example/" + oList.get(position).getBrand_logo());
            car_logo.setImageURI(uri);

            tv_carName.setText(oList.get(position).getModel_title());
            return view;
        }


    }

    @Override
    public void loadData() {
        // Builds the views from rootView, so onCreateView must have run first.
        initView(rootView);
    }
    // Always fetch again, whatever the caller asks for
    @Override
    protected void prepareFetchData(boolean forceUpdate) {
        super.prepareFetchData(true);
    }

}
