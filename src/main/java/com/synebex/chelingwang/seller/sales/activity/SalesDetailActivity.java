/*
 * Shows one sales order: car model, status, buyer, amount, and a list of parts as "name
 * ×quantity". The single confirm button changes role with from. For pay it posts a cancel, for
 * delivery it opens DeliverActivity with the order id, and for comment it posts a rating; for any
 * other value the button is hidden. Requests go through post, which adds the user's phone and
 * token. Replies reach handler, and both a finished request and a RESULT_OK from DeliverActivity
 * close this screen with RESULT_OK.
 */
package com.synebex.chelingwang.seller.sales.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

/**
 * 订单详情 for the seller. "from" is the list it was opened from: pay (the seller may cancel the
 * unpaid order), delivery (发货 opens DeliverActivity), comment (rate the buyer), receive and
 * finish (display only). Handler messages: 2 comment saved, 5 and 7 toast, 6 order cancelled.
 */
public class SalesDetailActivity extends AppCompatActivity {
    /**
     * The order passed in the intent; it is never reloaded from the server.
     */
    private OfferPartBean bean;
    private String from;
    private User user;
    private EditText et_comment;
    private RadioGroup rg_good;
    /**
     * Written before message 5 or 7 is sent, and read by the handler.
     */
    String toast;

    /**
     * Created on the main thread, so the toasts and finish calls below run there.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 2:
                    // The comment was saved; report RESULT_OK and leave.
                    Toast.makeText(SalesDetailActivity.this, "评价成功", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 6:
                    // The cancel was accepted; report RESULT_OK and leave.
                    Toast.makeText(SalesDetailActivity.this, "订单已取消", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                // 5 and 7 both just show whatever text was stored in toast.
                case 5:
                case 7:
                    Toast.makeText(SalesDetailActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_detail);
        bean = (OfferPartBean) getIntent().getSerializableExtra("OfferPartBean");
        from = getIntent().getStringExtra("from");
        // get(0) requires a stored user, and its phone and token sign each request.
        user = FinalDb.create(this).findAll(User.class).get(0);
        ((ImageView) findViewById(R.id.iv_return)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_carName)).setText(bean.getModel_title());
        ((TextView) findViewById(R.id.tv_status)).setText(bean.getStatus_text());
        ((TextView) findViewById(R.id.tv_buyer)).setText(bean.getBuyer_name());
        ((TextView) findViewById(R.id.tv_price)).setText(bean.getAmount_text());
        // One text line per part, for example a part of quantity 2 shows as "name ×2".
        ArrayList<String> parts = new ArrayList<String>();
        for (OfferPart part : bean.getParts()) {
            parts.add(part.getPart_name() + " ×" + part.getQuantity());
        }
        ((ListView) findViewById(R.id.lv_part)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, parts));
        et_comment = (EditText) findViewById(R.id.et_comment);
        rg_good = (RadioGroup) findViewById(R.id.rg_good);
        // The comment box and rating buttons appear only in comment mode.
        findViewById(R.id.ll_comment).setVisibility(from.equals("comment") ? View.VISIBLE : View.GONE);
        TextView tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        if (from.equals("pay")) {
            tv_confirm.setText("取消订单");
        } else if (from.equals("delivery")) {
            tv_confirm.setText("发货");
        } else if (from.equals("comment")) {
            tv_confirm.setText("提交评价");
        } else {
            // For receive, finish or any other value the button is hidden, so the click handler
            // never runs.
            tv_confirm.setVisibility(View.GONE);
        }
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final two branches are reached only in comment mode, because the button is
                // hidden for the other values.
                if (from.equals("pay")) {
                    // A cancel carries no fields of its own; post adds phone and token.
                    OkHttpClientManager.enqueue(post("cancel", new FormEncodingBuilder()), new SalesDetailOkCallback(SalesDetailActivity.this));
                } else if (from.equals("delivery")) {
                    Intent intent = new Intent(SalesDetailActivity.this, DeliverActivity.class);
                    intent.putExtra("id", bean.getId());
                    // Request code 1; onActivityResult below checks only the result code.
                    startActivityForResult(intent, 1);
                } else if (et_comment.getText().toString().equals("")) {
                    Toast.makeText(SalesDetailActivity.this, "评价内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    FormEncodingBuilder form = new FormEncodingBuilder()
                            .add("good", rg_good.getCheckedRadioButtonId() == R.id.rb_bad ? "0" : "1")
                            .add("content", et_comment.getText().toString());
                    OkHttpClientManager.enqueue(post("comment", form), new SalesDetailResultCallback(SalesDetailActivity.this));
                }
            }
        });
    }

    /** POST /seller/orders/{id}/{action} as the signed-in seller. */
    private Request post(String action, FormEncodingBuilder form) {
        // Adds phone and token after any fields the caller has already put on the form.
        form.add("phone", user.getPhone_full()).add("token", user.getToken());
        // The action is appended to the order path, for example ".../orders/{id}/cancel".
        return new Request.Builder().url("https://api.partsmarket.example/seller/orders/" + bean.getId() + "/" + action)
                .post(form.build()).build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delivered: back to the list, which reloads.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
