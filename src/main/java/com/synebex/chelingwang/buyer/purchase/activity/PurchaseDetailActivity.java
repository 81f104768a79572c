/*
 * Buyer order detail screen. onCreate first shows what the list's bean already carries (status,
 * car, seller, amount, parts) and sets up the action button according to from. getOrder then
 * fetches the full order, and message 1 fills in the order number, address, delivery and comments.
 * The receive and comment actions go through post with the user's phone and token, and
 * OrderActionCallback turns the reply into message 2 (show done, return RESULT_OK, close) or
 * message 4 (show toast). Pay instead opens PayActivity for result and closes with RESULT_OK once
 * that activity reports RESULT_OK. Network callbacks only set fields and send messages, and the
 * handler does the view work.
 */
package com.synebex.chelingwang.buyer.purchase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.purchase.bean.Comment;
import com.synebex.chelingwang.buyer.purchase.bean.Delivery;
import com.synebex.chelingwang.buyer.purchase.bean.PurchaseBean;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.rong.bean.Friend;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;
import com.synebex.chelingwang.seller.quote.bean.OfferPartBean;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情 for the buyer, opened from the order tabs with the list's "OfferPartBean" and "from"
 * (pay, delivery, receive, comment, finish). It fetches the whole order (PurchaseBean, with its
 * delivery and comments) and offers the action of its tab: pay opens PayActivity with "price" and
 * "id", receive confirms receipt, comment sends the review. "联系卖家" opens the chat with the
 * seller. Handler messages: 1 order fetched, 2 action done, 4 toast.
 */
public class PurchaseDetailActivity extends BaseActivity {
    private OfferPartBean bean;
    private String from;
    private FinalDb db;
    private User user;
    /**
     * Null until getOrder's reply parses. Only message 1 reads it, and that message is sent after
     * it is assigned.
     */
    private PurchaseBean order;
    private TextView tv_status, tv_order_no, tv_address, tv_delivery, tv_comments;
    private EditText et_comment;
    private RadioGroup rg_good;
    /**
     * Success text for message 2, set by the tap handler just before the matching request is sent.
     */
    private String done;
    /**
     * Text for message 4. It is package-private so OrderActionCallback can write it before sending
     * 4.
     */
    String toast;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    tv_status.setText(order.getStatus_text());
                    tv_order_no.setText("订单号：" + order.getOrder_no());
                    tv_address.setText("收货地址：" + order.getAddress());
                    Delivery delivery = order.getDelivery();
                    // With no delivery object, the view keeps the visibility set in the layout.
                    if (delivery != null) {
                        tv_delivery.setText("物流：" + delivery.getCompany() + " " + delivery.getWaybill_no() + "\n联系人："
                                + delivery.getContact() + " " + delivery.getContact_phone());
                        tv_delivery.setVisibility(View.VISIBLE);
                    }
                    StringBuilder comments = new StringBuilder();
                    if (order.getComments() != null) {
                        for (Comment comment : order.getComments()) {
                            // Puts one comment per line, with a newline only between entries: two
                            // comments give "A（好评）：x" and "B（差评）：y" on separate lines. A good
                            // value of "1" is labelled positive, and any other value negative.
                            comments.append(comments.length() == 0 ? "" : "\n").append(comment.getName())
                                    .append(comment.getGood().equals("1") ? "（好评）：" : "（差评）：").append(comment.getContent());
                        }
                    }
                    tv_comments.setText(comments);
                    // Hidden when there is no comment text, including when the order has no
                    // comments list at all.
                    tv_comments.setVisibility(comments.length() == 0 ? View.GONE : View.VISIBLE);
                    break;
                case 2:
                    Toast.makeText(PurchaseDetailActivity.this, done, Toast.LENGTH_SHORT).show();
                    // Tells the order tab that opened this screen that the action succeeded.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 4:
                    Toast.makeText(PurchaseDetailActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_detail);
        bean = (OfferPartBean) getIntent().getSerializableExtra("OfferPartBean");
        from = getIntent().getStringExtra("from");
        db = FinalDb.create(this);
        // Requires a stored User. The first one supplies the phone and token for every request on
        // this screen.
        user = db.findAll(User.class).get(0);
        ((ImageView) findViewById(R.id.iv_return)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_status = (TextView) findViewById(R.id.tv_status);
        // Shows the list's status right away; message 1 later replaces it with the fetched order's
        // status.
        tv_status.setText(bean.getStatus_text());
        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_delivery = (TextView) findViewById(R.id.tv_delivery);
        tv_comments = (TextView) findViewById(R.id.tv_comments);
        ((TextView) findViewById(R.id.tv_carName)).setText(bean.getModel_title());
        ((TextView) findViewById(R.id.tv_name)).setText(bean.getSeller_name());
        ((TextView) findViewById(R.id.tv_price)).setText(bean.getAmount_text());
        ArrayList<String> parts = new ArrayList<String>();
        // Each part becomes one line: for example, name 刹车片 and quantity 2 give "刹车片 ×2".
        for (OfferPart part : bean.getParts()) {
            parts.add(part.getPart_name() + " ×" + part.getQuantity());
        }
        ((ListView) findViewById(R.id.lv_part)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, parts));
        et_comment = (EditText) findViewById(R.id.et_comment);
        rg_good = (RadioGroup) findViewById(R.id.rg_good);
        // from must be non-null, because equals is called on it here and in the listeners below.
        findViewById(R.id.ll_comment).setVisibility(from.equals("comment") ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the order tabs: the seller is kept as a Friend for the chat screens.
                Boolean has = false;
                List<Friend> friendList = db.findAll(Friend.class);
                // Linear scan over every saved friend by id; a match anywhere sets has.
                for (int i = 0; i < friendList.size(); i++) {
                    if (friendList.get(i).getId().equals(bean.getSeller_id())) {
                        has = true;
                    }
                }
                // Only an unknown seller is saved, so repeated taps store a single Friend.
                if (!has) {
                    Friend friend = new Friend();
                    friend.setId(bean.getSeller_id());
                    friend.setName(bean.getSeller_name());
                    friend.setIcon(bean.getSeller_avatar());
                    db.save(friend);
                }
                // Private chat keyed by the seller's id and titled with the seller's name.
                RongIM.getInstance().startConversation(PurchaseDetailActivity.this,
                        Conversation.ConversationType.PRIVATE, bean.getSeller_id(), bean.getSeller_name());
            }
        });
        TextView tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        // Any other from, such as delivery or finish, hides the button, so its listener cannot run
        // in those cases.
        if (from.equals("pay")) {
            tv_confirm.setText("去支付");
        } else if (from.equals("receive")) {
            tv_confirm.setText("确认收货");
        } else if (from.equals("comment")) {
            tv_confirm.setText("提交评价");
        } else {
            tv_confirm.setVisibility(View.GONE);
        }
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // from is read again at tap time. The last branches cover comment, since no other
                // tab has a visible button.
                if (from.equals("pay")) {
                    Intent intent = new Intent(PurchaseDetailActivity.this, PayActivity.class);
                    intent.putExtra("price", bean.getAmount_text());
                    intent.putExtra("id", bean.getId());
                    // Request code 1. onActivityResult ignores the code and acts only on
                    // RESULT_OK.
                    startActivityForResult(intent, 1);
                } else if (from.equals("receive")) {
                    // Set before the request, so message 2 shows this action's text.
                    done = "确认收货成功";
                    post("receive", new FormEncodingBuilder());
                } else if (et_comment.getText().toString().equals("")) {
                    Toast.makeText(PurchaseDetailActivity.this, "评价内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    done = "评价成功";
                    post("comment", new FormEncodingBuilder()
                            .add("good", rg_good.getCheckedRadioButtonId() == R.id.rb_bad ? "0" : "1")
                            .add("content", et_comment.getText().toString()));
                }
            }
        });
        // Called last, after every view field is assigned, so message 1 finds them all set.
        getOrder();
    }

    /** GET /buyer/orders/{id}: the whole order, shown by message 1. */
    private void getOrder() {
        // The trailing '?' lets getAsyn append the params directly, giving
        // …/orders/{id}?phone=…&token=….
        OkHttpClientManager.getAsyn("https://api.carparts.example/buyer/orders/" + bean.getId() + "?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        toast = "您的网络有问题";
                        handler.sendEmptyMessage(4);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // Success is a message of "ok". Gson then maps the data object onto
                            // PurchaseBean by field name.
                            if (object.getString("message").equals("ok")) {
                                order = new Gson().fromJson(object.getJSONObject("data").toString(), PurchaseBean.class);
                                handler.sendEmptyMessage(1);
                            } else {
                                toast = object.getString("message");
                                handler.sendEmptyMessage(4);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged. No message is sent, so the screen
                            // keeps the list's data.
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /** POST /buyer/orders/{id}/{action} as the signed-in buyer; OrderActionCallback reports. */
    private void post(String action, FormEncodingBuilder form) {
        // Adds phone and token after any fields the caller already put in form; receive sends only
        // these two.
        form.add("phone", user.getPhone_full()).add("token", user.getToken());
        // A raw enqueue, so OrderActionCallback runs on okhttp's thread and must report through
        // handler.
        OkHttpClientManager.enqueue(new Request.Builder().url("https://api.carparts.example/buyer/orders/" + bean.getId() + "/" + action)
                .post(form.build()).build(), new OrderActionCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Paid: back to the list, which reloads.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Response callback for a request from PurchaseDetailActivity. It reports to that activity's
     * handler: 2 on "ok", otherwise 4 (also when the request fails).
     */
    private static class OrderActionCallback implements Callback {
        /**
         * Holds the activity until the call completes, so its handler and toast stay reachable.
         */
        final PurchaseDetailActivity activity;

        OrderActionCallback(PurchaseDetailActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
            this.activity.toast = "您的网络有问题";
            this.activity.handler.sendEmptyMessage(4);
        }

        public void onResponse(Response response) throws IOException {
            // The body can be read only once. This runs off the main thread, so UI work goes through the
            // handler.
            String htmlStr = response.body().string();

            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                String text;
                if(object instanceof JSONObject) {
                    text = JSONObjectInstrumentation.toString(object);
                } else {
                    text = object.toString();
                }

                // Logs the whole parsed reply at error level under the tag "object".
                Log.e("object", text);
                // Only a message of "ok" counts as success; any other message string is shown to
                // the user as is.
                if(object.getString("message").equals("ok")) {
                    this.activity.handler.sendEmptyMessage(2);
                } else {
                    // toast is set before message 4 is sent so the handler can show it.
                    this.activity.toast = object.getString("message");
                    this.activity.handler.sendEmptyMessage(4);
                }
            } catch (JSONException e) {
                // A reply that is not JSON sends no message, so the screen stays open.
                e.printStackTrace();
            }

        }
    }
}
