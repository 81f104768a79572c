/*
 * Shared base for the quote screens: it loads the layout a subclass names, reads the bean and from
 * extras, and takes the first stored User for phone and token. getMessage fetches the offer by id
 * and posts message 1 or 7 to handler. handler hands every message to the subclass's handle on the
 * thread that created it. The confirm button calls the subclass's upMessage, which is expected to
 * end in postParts, and quoted closes the screen after success.
 */
package com.synebex.chelingwang.seller.quote.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import net.tsz.afinal.FinalDb;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuoteDetailActivity 和 QuoteDIYDetailActivity 共用: 按id重新获取报价单, 询价单头部, 提交按钮, 提交各配件;
 * 回复经handler交给handle (1 报价单加载完成, 7 提示toast)
 */
abstract class QuoteOfferActivity extends AppCompatActivity {
    /**
     * Header views filled by showHead, plus the confirm button, which subclasses may hide.
     */
    TextView tv_carName, tv_time, tv_describe, tv_comfirm;
    LinearLayout ll_part;
    SVProgressHUD loading;
    /**
     * Starts as the intent's bean and is replaced by the server's copy once getMessage succeeds.
     */
    OfferPartBean offerPartBean;
    /**
     * Which list opened the screen; it is compared with equals, so the extra must be present.
     */
    String from;
    User user;
    /**
     * Set before message 7 is sent, so handle can read the text to show.
     */
    String toast;
    /**
     * Created during field setup on the main thread, so handleMessage, and with it handle, runs
     * there whichever thread the network callback used.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handle(msg);
        }
    };

    /**
     * Returns the layout id passed to setContentView before any view is looked up.
     */
    abstract int layout();

    abstract void handle(Message msg);

    /**
     * Called when the confirm button is tapped.
     */
    abstract void upMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: every findViewById below, and in the subclasses after super.onCreate,
        // depends on it.
        setContentView(layout());
        offerPartBean = (OfferPartBean) getIntent().getSerializableExtra("OfferPartBean");
        from = getIntent().getStringExtra("from");
        // Takes the first stored user; get(0) throws if no user is stored, so a signed-in user is
        // required.
        user = FinalDb.create(this).findAll(User.class).get(0);
        loading = new SVProgressHUD(this);
        ImageView iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_carName = (TextView) findViewById(R.id.tv_carName);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_describe = (TextView) findViewById(R.id.tv_describe);
        ll_part = (LinearLayout) findViewById(R.id.ll_part);
        tv_comfirm = (TextView) findViewById(R.id.tv_comfirm);
        // "has" means an existing quote is being changed, so the label reads 修改报价.
        tv_comfirm.setText(from.equals("has") ? "修改报价" : "提交报价");
        tv_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upMessage();
            }
        });
    }

    /**
     * 按id重新获取报价单 (报价机会只传来id)
     */
    void getMessage() {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.partsquote.example/seller/offers/" + offerPartBean.getId() + "?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The toast text is stored before message 7 so the handler reads the new value.
                toast = "您的网络有问题";
                handler.sendEmptyMessage(7);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Only a message of "ok" counts as success, and then data replaces
                    // offerPartBean entirely.
                    if (object.getString("message").equals("ok")) {
                        offerPartBean = new Gson().fromJson(object.getJSONObject("data").toString(), OfferPartBean.class);
                        handler.sendEmptyMessage(1);
                    } else {
                        // Otherwise the server's own message is shown as the toast.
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

    void showHead() {
        tv_carName.setText(offerPartBean.getModel_title());
        tv_time.setText("截止时间: " + offerPartBean.getExpire_time());
        tv_describe.setText(offerPartBean.getDescription());
    }

    /**
     * 提交成功
     */
    void quoted() {
        // The wording follows the button label chosen in onCreate.
        Toast.makeText(this, from.equals("has") ? "修改成功" : "报价成功", Toast.LENGTH_SHORT).show();
        // Reports RESULT_OK to the screen that started this one before closing.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 提交报价的配件, 回复交给callback
     */
    void postParts(JSONArray parts, Callback callback) {
        // Form POST to the same offer path, with parts sent as a single JSON string field.
        Request request = new Request.Builder()
                .url("https://api.partsquote.example/seller/offers/" + offerPartBean.getId())
                .post(new FormEncodingBuilder()
                        .add("phone", user.getPhone_full())
                        .add("token", user.getToken())
                        .add("parts", parts.toString())
                        .build())
                .build();
        OkHttpClientManager.enqueue(request, callback);
    }
}
