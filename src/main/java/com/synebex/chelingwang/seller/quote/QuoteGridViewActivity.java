/*
 * Shows a grid of offer parts loaded page by page from the seller offers endpoint for the stored
 * user, with status "inquiring". onStart resets the page counter to 1 and reloads the list. The
 * "more" button requests the current startPage while it does not exceed total_pages. Each parsed
 * page goes into oList, and handler message 1 then advances startPage and refreshes the adapter,
 * so the counter moves only after a page has been parsed. A cell's add button opens the DIY or the
 * standard detail screen, depending on the part type, and passes the bean with "from" set to
 * "order".
 */
package com.synebex.chelingwang.seller.quote;

import android.annotation.SuppressLint;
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteGridViewActivity extends AppCompatActivity {
    private TextView tv_more;
    private GridView gv_img;
    private GridViewAdapter gridViewAdapter;
    private SVProgressHUD loading;
    private ImageView iv_return;
    /**
     * Shared by the adapter, the network callback and the handler; the callback replaces the
     * reference on page 1, and the adapter always reads the field, so it sees the new list on the
     * next notify.
     */
    private List<OfferPartBean> oList = new ArrayList<OfferPartBean>();
    private FinalDb db;
    private User user;
    /**
     * Next 1-based page to request; only handler message 1 advances it, and onStart sets it back
     * to 1.
     */
    private int startPage = 0;
    private int pageSize = 10;
    private TextView tv_nothing;
    /**
     * Page count from the last "ok" response; it stays 0 until one arrives, so pressing "more"
     * before that compares 0 >= 1, which is false, and shows the toast.
     */
    private int total_pages;
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen comes back to the foreground, for example after
        // returning from a detail screen, so the list is reloaded from page 1 and replaced.
        startPage = 1;
        getMessage(startPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_grid_view);
        initView();
    }

    private void initView() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loading = new SVProgressHUD(this);
        db = FinalDb.create(getApplicationContext());
        // Takes the first stored User; getMessage builds its phone and token parameters from it.
        List<User> users = db.findAll(User.class);
        if(users.size()!=0){
            user = users.get(0);
        }
        tv_nothing = (TextView) findViewById(R.id.tv_nothing);
        gv_img = (GridView) findViewById(R.id.gv_img);
        gridViewAdapter = new GridViewAdapter();
        gv_img.setAdapter(gridViewAdapter);
        tv_more = (TextView) findViewById(R.id.tv_more);
        tv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with total_pages 3, after pages 1 to 3 have loaded startPage is 4, so 3
                // >= 4 fails and the toast is shown instead of a request.
                if(total_pages>=startPage){
                    getMessage(startPage);
                }else{
                    Toast.makeText(QuoteGridViewActivity.this,"没有更多了",Toast.LENGTH_LONG).show();
                }

            }
        });
    }
    /**
     * The parameter shadows the field, so the page sent and the startPage == 1 test in the
     * callback both use the value passed in at call time, not the field's value when the response
     * arrives.
     */
    private void getMessage(int startPage) {
        loading.showWithStatus("请稍后");
        // The phone, status, page, size and token values are passed as Param objects after the
        // callback; size is always pageSize, 10.
        OkHttpClientManager.getAsyn("https://api.partsvendor.example/seller/offers?", new OkHttpClientManager.StringCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response",response);
               final Gson gson = new Gson();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a message of "ok" updates the list; any other message text is shown as
                    // a toast, and the list and counter stay unchanged.
                    if(jsonObject.getString("message").equals("ok")){
                        total_pages=jsonObject.getInt("total_pages");
                        loading.dismiss();
                        // org.json's getJSONArray throws JSONException when "data" is absent or is
                        // not an array, and that exception lands in the catch below.
                        if (jsonObject.getJSONArray("data") != null) {
                            // Page 1 replaces oList, and every later page is appended to it.
                            List<OfferPartBean> page = gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<List<OfferPartBean>>() {
                            }.getType());
                            if (startPage == 1) {
                                oList = page;
                            } else {
                                oList.addAll(page);
                            }
                            // Hands the refresh to the handler, which advances the page counter
                            // and redraws the grid.
                            handler.sendEmptyMessage(1);
                        }
                    }else{
                        loading.dismiss();
                        Toast.makeText(QuoteGridViewActivity.this,jsonObject.getString("message"),Toast.LENGTH_LONG).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("status", "inquiring"),
                new OkHttpClientManager.Param("page", startPage + ""),
                new OkHttpClientManager.Param("size", pageSize + ""),
                new OkHttpClientManager.Param("token", user.getToken())
        );

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 数据加载完成，刷新列表
                case 1:
                    // Example: after page 1 is shown, startPage becomes 2, which is the page the
                    // "more" button asks for next.
                    startPage = startPage + 1;
                    gridViewAdapter.notifyDataSetChanged();
                    // An empty list shows the placeholder text and hides the "more" button.
                    if(oList.size()!=0){
                        tv_nothing.setVisibility(View.GONE);
                    }else{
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
     * Reads oList directly for its count, items and cell contents.
     */
    private class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return oList.size();
        }

        @Override
        public Object getItem(int i) {
            return oList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(QuoteGridViewActivity.this);
            // Inflates a new cell on every call and does not reuse the recycled view passed in.
            view = inflater.inflate(R.layout.offer_part_item, null);
            TextView tv_partName = (TextView) view
                    .findViewById(R.id.tv_partName);
            TextView tv_add = (TextView) view.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the final position captured when the cell was built; a part_type of
                    // exactly "DIY" opens QuoteDIYDetailActivity, and any other type opens
                    // QuoteDetailActivity.
                    if(oList.get(position).getPart_type().equals("DIY")){
                        Intent intent = new Intent(QuoteGridViewActivity.this,QuoteDIYDetailActivity.class);
                        // The extra requires OfferPartBean to implement Serializable.
                        intent.putExtra("OfferPartBean",oList.get(position));
                        intent.putExtra("from","order");
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(QuoteGridViewActivity.this,QuoteDetailActivity.class);
                        intent.putExtra("OfferPartBean",oList.get(position));
                        intent.putExtra("from","order");
                        startActivity(intent);
                    }
                }
            });
            SimpleDraweeView iv_logo = (SimpleDraweeView) view
                    .findViewById(R.id.iv_logo);
            // The bean's brand_logo value is appended to the picture host base to form the logo
            // URI.
            Uri uri = Uri.parse("https://ssl.auto.picture.partsvendor.example/" + oList.get(position).getBrand_logo());
            iv_logo.setImageURI(uri);
            tv_partName.setText(oList.get(position).getModel_title());

            return view;
        }
    }
}
