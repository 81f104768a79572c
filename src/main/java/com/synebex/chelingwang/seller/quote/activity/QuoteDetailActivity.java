package com.synebex.chelingwang.seller.quote.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.io.IOException;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报价详情: 询价单的配件, 每个配件填写单价后提交报价 (from: order 报价, has 修改报价, bidden 已中标只读)
 */
public class QuoteDetailActivity extends AppCompatActivity {
    private ImageView iv_return;
    private TextView tv_carName, tv_vin, tv_type, tv_invoice, tv_time, tv_describe, tv_comfirm;
    private LinearLayout ll_part;
    private SVProgressHUD loading;
    private OfferPartBean offerPartBean;
    private String from;
    private User user;
    String toast;
    /**
     * 1 报价单加载完成, 6 提交成功 (QuoteDetailCallback), 7 提示toast
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    showOffer();
                    break;
                case 6:
                    Toast.makeText(QuoteDetailActivity.this, from.equals("has") ? "修改成功" : "报价成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 7:
                    Toast.makeText(QuoteDetailActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_detail);
        offerPartBean = (OfferPartBean) getIntent().getSerializableExtra("OfferPartBean");
        from = getIntent().getStringExtra("from");
        user = FinalDb.create(this).findAll(User.class).get(0);
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_carName = (TextView) findViewById(R.id.tv_carName);
        tv_vin = (TextView) findViewById(R.id.tv_vin);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_invoice = (TextView) findViewById(R.id.tv_invoice);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_describe = (TextView) findViewById(R.id.tv_describe);
        ll_part = (LinearLayout) findViewById(R.id.ll_part);
        tv_comfirm = (TextView) findViewById(R.id.tv_comfirm);
        tv_comfirm.setText(from.equals("has") ? "修改报价" : "提交报价");
        tv_comfirm.setVisibility(from.equals("bidden") ? View.GONE : View.VISIBLE);
        tv_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upMessage();
            }
        });
        getMessage();
    }

    /**
     * 按id重新获取报价单 (报价机会只传来id)
     */
    private void getMessage() {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.partsquote.example/seller/offers/" + offerPartBean.getId() + "?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                toast = "您的网络有问题";
                handler.sendEmptyMessage(7);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("message").equals("ok")) {
                        offerPartBean = new Gson().fromJson(object.getJSONObject("data").toString(), OfferPartBean.class);
                        handler.sendEmptyMessage(1);
                    } else {
                        toast = object.getString("message");
                        handler.sendEmptyMessage(7);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    private void showOffer() {
        tv_carName.setText(offerPartBean.getModel_title());
        tv_vin.setText("VIN码: " + offerPartBean.getVin());
        tv_type.setText("配件类型: " + offerPartBean.getPart_type_text());
        tv_invoice.setText("发票类型: " + offerPartBean.getInvoice_type_text());
        tv_time.setText("截止时间: " + offerPartBean.getExpire_time());
        tv_describe.setText(offerPartBean.getDescription());
        ll_part.removeAllViews();
        for (final OfferPart part : offerPartBean.getParts()) {
            View view = LayoutInflater.from(this).inflate(R.layout.quote_part_item, ll_part, false);
            ((TextView) view.findViewById(R.id.tv_partname)).setText(part.getPart_name());
            ((TextView) view.findViewById(R.id.tv_class)).setText(part.getPreference_text());
            ((TextView) view.findViewById(R.id.tv_num)).setText("x" + part.getQuantity());
            ((SimpleDraweeView) view.findViewById(R.id.iv_logo)).setImageURI(Uri.parse("https://ssl.part.picture.partsquote.example/" + part.getPicture()));
            EditText et_price = (EditText) view.findViewById(R.id.et_price);
            et_price.setText(part.getOffered_price());
            et_price.setEnabled(!from.equals("bidden"));
            et_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // 修改过的配件
                    part.setOffered_price(s.toString());
                    part.setIsBidding(true);
                }
            });
            ll_part.addView(view);
        }
    }

    /**
     * 提交各配件的单价
     */
    private void upMessage() {
        JSONArray parts = new JSONArray();
        try {
            for (OfferPart part : offerPartBean.getParts()) {
                JSONObject object = new JSONObject();
                object.put("id", part.getId());
                object.put("offered_price", part.getOffered_price());
                object.put("notes", part.getNotes());
                parts.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loading.showWithStatus("请稍后");
        Request request = new Request.Builder()
                .url("https://api.partsquote.example/seller/offers/" + offerPartBean.getId())
                .post(new FormEncodingBuilder()
                        .add("phone", user.getPhone_full())
                        .add("token", user.getToken())
                        .add("parts", parts.toString())
                        .build())
                .build();
        OkHttpClientManager.enqueue(request, new QuoteDetailCallback(this));
    }
}
