/*
 * Shows the quote opportunities that match the filters passed in, one page at a time, and lets a
 * logged-in seller grab one. onCreate turns the filter extras into query values and loads page 1.
 * Message 1 appends the fetched list to oList and advances startPage, and total_pages limits
 * further loads. A card's add button either opens login or posts the inquiry id. Message 2 then
 * opens the DIY or standard quote screen for the returned offer id, using myposition to find the
 * tapped card.
 */
package com.synebex.chelingwang.seller.opportunity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.extra.bean.Address;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 筛选后的报价机会 (询价单号、车系、区域、配件类型), 抢单后进入报价
 */
public class OpportunityResultActivity extends BaseActivity {
    private ImageView iv_return;
    private TextView tv_nothing, tv_more, tv_shaixuan;
    private GridView gv_img;
    private GridViewAdapter gridViewAdapter;
    private List<OfferPartBean> oList = new ArrayList<>();
    /**
     * The next page to request. It advances only in message 1, so tv_more asks for the same page
     * again until one arrives.
     */
    private int startPage = 1;
    /**
     * city_names starts as "" so the += below never produces a "null" prefix.
     */
    private String inquiry_no, series_id, part_type, city_names = "";
    private String offer_id;
    /**
     * Index in oList of the card whose grab is in flight; message 2 reads that card's part type.
     */
    private int myposition;
    private User user;
    private FinalDb db;
    /**
     * Stays 0 until a page reports it, so before the first load tv_more gives 没有更多了, because 0 >=
     * 1 is false.
     */
    int total_pages;
    /**
     * The page just fetched, which message 1 appends to oList.
     */
    List<OfferPartBean> list;
    SVProgressHUD loading;
    String toast;
    /**
     * 1 一页加载完成 (OpportunityResultCallback), 2 抢单成功进入报价, 3 提示toast
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    // With total_pages 3, loading page 1 makes startPage 2. tv_more then loads
                    // pages 2 and 3, and at startPage 4 it reports 没有更多了.
                    startPage++;
                    oList.addAll(list);
                    gridViewAdapter.notifyDataSetChanged();
                    // The empty hint shows only while no page has added any card.
                    tv_nothing.setVisibility(oList.size() == 0 ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    // Only the id is set; the quote screen gets this bean plus from="order".
                    OfferPartBean offer = new OfferPartBean();
                    offer.setId(offer_id);
                    // A part_type of exactly "DIY" opens the DIY quote screen; any other value
                    // opens the standard one.
                    Intent intent = new Intent(OpportunityResultActivity.this,
                            oList.get(myposition).getPart_type().equals("DIY") ? QuoteDIYDetailActivity.class : QuoteDetailActivity.class);
                    intent.putExtra("OfferPartBean", offer);
                    intent.putExtra("from", "order");
                    startActivity(intent);
                    break;
                case 3:
                    Toast.makeText(OpportunityResultActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opportunity);
        inquiry_no = getIntent().getStringExtra("inquiry_no");
        series_id = getIntent().getStringExtra("series_id");
        part_type = getIntent().getStringExtra("part_type");
        ArrayList<Address> addresses = (ArrayList<Address>) getIntent().getSerializableExtra("city_names");
        // Joins the chosen cities with commas, so cities A and B give "A,B". A missing extra
        // leaves the value empty.
        for (int i = 0; addresses != null && i < addresses.size(); i++) {
            city_names += (i == 0 ? "" : ",") + addresses.get(i).getCity();
        }
        loading = new SVProgressHUD(this);
        db = FinalDb.create(this);
        // Without a stored user, user stays null, and grabbing sends the seller to login first.
        if (db.findAll(User.class).size() != 0) {
            user = db.findAll(User.class).get(0);
        }
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_shaixuan = (TextView) findViewById(R.id.tv_shaixuan);
        tv_shaixuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter button only closes this screen, the same as the return arrow.
                finish();
            }
        });
        tv_nothing = (TextView) findViewById(R.id.tv_nothing);
        gv_img = (GridView) findViewById(R.id.gv_img);
        gridViewAdapter = new GridViewAdapter();
        gv_img.setAdapter(gridViewAdapter);
        tv_more = (TextView) findViewById(R.id.tv_more);
        tv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (total_pages >= startPage) {
                    getMessage(startPage);
                } else {
                    Toast.makeText(OpportunityResultActivity.this, "没有更多了", Toast.LENGTH_LONG).show();
                }
            }
        });
        getMessage(startPage);
    }

    private void getMessage(int page) {
        loading.showWithStatus("请稍后");
        // Every page request carries all the filters fixed in onCreate plus the page number, so
        // later pages match the first.
        HttpUrl url = HttpUrl.parse("https://api.carparts.example/promotions").newBuilder()
                .addQueryParameter("page", page + "")
                .addQueryParameter("inquiry_no", inquiry_no)
                .addQueryParameter("series_id", series_id)
                .addQueryParameter("city_names", city_names)
                .addQueryParameter("part_type", part_type)
                .build();
        OkHttpClientManager.enqueue(new Request.Builder().url(url).build(), new OpportunityResultCallback(this));
    }

    /**
     * 抢单: 以询价单id换取报价单id
     */
    private void upMessage(OfferPartBean offerPartBean) {
        loading.showWithStatus("请稍后");
        // Posts the card's inquiry id with phone and token. A reply of "ok" stores offer_id and
        // sends message 2, and any other message becomes the toast.
        OkHttpClientManager.postAsyn("https://api.carparts.example/promotions", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                toast = "您的网络有问题";
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        offer_id = jsonObject.getJSONObject("data").getString("offer_id");
                        handler.sendEmptyMessage(2);
                    } else {
                        toast = jsonObject.getString("message");
                        handler.sendEmptyMessage(3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("inquiry_id", offerPartBean.getId()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录成功返回100
        if (resultCode == 100 && db.findAll(User.class).size() != 0) {
            // Any request code is accepted here. After a login that returns 100, later grabs use
            // the newly stored user.
            user = db.findAll(User.class).get(0);
        }
    }

    private class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return oList.size();
        }

        @Override
        public Object getItem(int position) {
            return oList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The logo value is appended to a fixed image host prefix to form the URI.
            View view = LayoutInflater.from(OpportunityResultActivity.this).inflate(R.layout.offer_part_item, null);
            ((TextView) view.findViewById(R.id.tv_partName)).setText(oList.get(position).getModel_title());
            ((SimpleDraweeView) view.findViewById(R.id.iv_logo)).setImageURI(Uri.parse("https://images.carparts.example/" + oList.get(position).getBrand_logo()));
            view.findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user == null) {
                        startActivityForResult(new Intent(OpportunityResultActivity.this, LoginActivity.class), 1);
                    } else {
                        // position is captured per row, so each button grabs its own card;
                        // myposition keeps that card for message 2.
                        myposition = position;
                        upMessage(oList.get(position));
                    }
                }
            });
            return view;
        }
    }
}
