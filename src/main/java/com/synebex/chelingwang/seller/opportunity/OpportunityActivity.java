/*
 * Shows paged promotion entries in a grid and lets a logged-in user turn an entry into an offer.
 * onStart resets to page 1 with an empty list and calls getMessage, whose response hands a page to
 * the handler. Message 1 appends that page and advances startPage, and the "more" button fetches
 * further pages while startPage is at most total_pages. An entry's add button either opens login
 * or calls upMessage; upMessage stores offer_id and sends message 2, which opens the DIY or
 * regular quote detail screen. The user is the first stored User row, and it is reloaded when an
 * activity returns with result code 100.
 */
package com.synebex.chelingwang.seller.opportunity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDIYDetailActivity;
import com.synebex.chelingwang.seller.quote.activity.QuoteDetailActivity;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class OpportunityActivity extends BaseActivity {

    private ImageView iv_return;
    private GridViewAdapter gridViewAdapter;
    private GridView gv_img;
    private int startPage;
    private List<OfferPartBean> list;
    private List<OfferPartBean> oList = new ArrayList<>();
    private int pageSize = 10;
    private SVProgressHUD loading;
    private String toast;
    private FinalDb db;
    private TextView tv_shaixuan;
    private TextView tv_nothing;

    /**
     * Message codes: 1 appends the page held in list, 2 opens the quote detail for offer_id, and 3
     * shows the text in toast. The network callbacks only fill fields and send these codes, and
     * all view work happens here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    loading.dismiss();
                    // startPage always names the next page to request. For example, after page 1
                    // arrives it becomes 2, and the "more" button then asks for page 2 as long as
                    // total_pages is at least 2.
                    startPage++;

                    oList.addAll(list);
                    gridViewAdapter.notifyDataSetChanged();
                    // The empty label appears only when no entries have loaded at all. In that
                    // case the "more" button is hidden as well.
                    if (oList.size() != 0) {
                        tv_nothing.setVisibility(View.GONE);
                    } else {
                        tv_nothing.setVisibility(View.VISIBLE);
                        tv_more.setVisibility(View.GONE);
                    }

                    break;
                case 2:
                    // The bean sent to the detail screen carries only the offer id returned by
                    // upMessage, along with "from" set to "order".
                    OfferPartBean offer = new OfferPartBean();
                    offer.setId(offer_id);

                    // myposition is the grid position whose add button was tapped, so its part
                    // type decides between the DIY and the regular detail screen.
                    if (oList.get(myposition).getPart_type().equals("DIY")) {
                        Intent intent = new Intent(OpportunityActivity.this, QuoteDIYDetailActivity.class);
                        intent.putExtra("OfferPartBean", offer);
                        intent.putExtra("from","order");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(OpportunityActivity.this, QuoteDetailActivity.class);
                        intent.putExtra("OfferPartBean", offer);
                        intent.putExtra("from","order");
                        startActivity(intent);
                    }

                    break;
                case 3:
                    loading.dismiss();
                    Toast.makeText(OpportunityActivity.this, toast, Toast.LENGTH_LONG).show();

                    break;

                default:
                    break;
            }
        }
    };
    private TextView tv_more;
    private int total_pages;
    private String offer_id;
    private User user;
    private int myposition;


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to this screen, so the list is rebuilt from page 1 and
        // earlier pages are dropped. The adapter reads the oList field each time, so replacing the
        // list here is picked up on the next notifyDataSetChanged.
        startPage = 1;
        oList = new ArrayList<>();
        getMessage(startPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opportunity);
        initView();
    }

    private void initView() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loading = new SVProgressHUD(this);
        db = FinalDb.create(getApplicationContext());
        // The first stored User row counts as the logged-in user. With no rows, user stays null
        // and the add button opens login instead of posting.
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);

        }
        tv_nothing = (TextView) findViewById(R.id.tv_nothing);
        gv_img = (GridView) findViewById(R.id.gv_img);

        gridViewAdapter = new GridViewAdapter();
        gv_img.setAdapter(gridViewAdapter);
        tv_more = (TextView) findViewById(R.id.tv_more);
        tv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with total_pages 3 and startPage 4 after three loads, the request is
                // skipped and a toast says there is nothing more.
                if (total_pages >= startPage) {
                    getMessage(startPage);

                } else {
                    Toast.makeText(OpportunityActivity.this, "没有更多了", Toast.LENGTH_LONG).show();
                }
            }
        });

        tv_shaixuan = (TextView) findViewById(R.id.tv_shaixuan);
        tv_shaixuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpportunityActivity.this, OpportunityFilterActivity.class);
                startActivity(intent);

            }
        });

    }

    /**
     * The parameter shadows the startPage field and is only put into the page query of the URL.
     * The field itself advances only in handler case 1.
     */
    private void getMessage(int startPage) {

        loading.showWithStatus("请稍后");


        OkHttpClientManager.getAsyn("https://api.carparts.example/promotions?page=" + startPage, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed request only dismisses the loading indicator; no page is added.
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                try {
                    JSONObject object = new JSONObject(response);
                    Log.e("object", object.toString());


                    if (object.getString("message").equals("ok")) {

                        // total_pages is refreshed on each successful page and bounds the "more"
                        // button.
                        total_pages = object.getInt("total_pages");

                        list = new ArrayList<OfferPartBean>();


                        // Gson maps the "data" array onto OfferPartBean objects. The handler then
                        // appends them to oList on message 1.
                        list = new Gson().fromJson(object.getJSONArray("data").toString(), new TypeToken<List<OfferPartBean>>() {
                        }.getType());
                        handler.sendEmptyMessage(1);


                    } else {
                        toast = object.getString("message");
                        handler.sendEmptyMessage(3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        });

    }

    /**
     * Posts phone, inquiry_id (the entry's id) and token. It is only reached from the add button
     * once user is non-null, because both user fields are read here.
     */
    private void upMessage(OfferPartBean offerBean) {
        loading.showWithStatus("请稍后");

        OkHttpClientManager.postAsyn("https://api.carparts.example/promotions", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();

            }

            @Override
            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("message").equals("ok")) {
                        loading.dismiss();
                        // The offer id from data.offer_id is kept in a field because handler case
                        // 2 builds the detail intent from it.
                        offer_id = object.getJSONObject("data").getString("offer_id");
                        handler.sendEmptyMessage(2);
                    } else {
                        loading.dismiss();
                        Toast.makeText(OpportunityActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        },
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("inquiry_id", offerBean.getId()),
                new OkHttpClientManager.Param("token", user.getToken()));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode, not requestCode. Result code 100 reloads the user from the
        // database, so a login that just finished enables posting without restarting the screen.
        switch (resultCode) {
            case 100:
                if (db.findAll(User.class).size() != 0) {
                    user = db.findAll(User.class).get(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every call reads oList directly, so the grid always reflects the current field, including a
     * list replaced in onStart.
     */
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is never reused. This means
            // click listeners are always bound to the current position.
            convertView = LayoutInflater.from(OpportunityActivity.this).inflate(R.layout.offer_part_item, null);
            final TextView tv_carName = (TextView) convertView.findViewById(R.id.tv_partName);
            TextView tv_add = (TextView) convertView.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (user == null) {

                        Intent intent = new Intent(OpportunityActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 1);
                    } else {
                        upMessage(oList.get(position));
                        // Remembered for handler case 2, which looks up this entry's part type
                        // once the offer id comes back.
                        myposition = position;
                    }
                }
            });
            SimpleDraweeView car_logo = (SimpleDraweeView) convertView.findViewById(R.id.iv_logo);
            // The logo URL is the picture host prefix followed by the entry's brand_logo value.
            Uri uri = Uri.parse("https://pictures.carparts.example/" + oList.get(position).getBrand_logo());
            car_logo.setImageURI(uri);
            tv_carName.setText(oList.get(position).getModel_title());


            return convertView;
        }
    }
}
