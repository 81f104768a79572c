/*
 * Base for the inquiry detail screens. onCreate reads the "inquiry" and "from" extras, derives
 * isLock and isHistory, and fills the header, then calls the subclass's showParts and lockParts in
 * that order. Lock, unlock and cancel are posted with the stored user's phone and token. The
 * subclass's stateCallback reads the reply and reports through handler, which updates isLock, the
 * button label and the adapter. inquiry, isLock, isHistory and toast are package-private, so
 * subclasses and their callbacks in this package can reach them.
 */
package com.synebex.chelingwang.buyer.inquirysheet.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.buyer.inquirysheet.bean.InquiryPartBean;
import com.synebex.chelingwang.comm.user.User;
import com.squareup.okhttp.FormEncodingBuilder;
import com.synebex.chelingwang.base.OkHttpClientManager;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * What InquiryDetailActivity and InquiryDIYDetailActivity share: the inquiry's head, the total, and
 * lock, unlock or cancel, whose replies come back through handler. Each subclass shows the parts
 * in its own adapter.
 */
abstract class InquiryStateActivity extends BaseActivity {

    InquiryPartBean inquiry;
    /**
     * True when from is "Lock" or "history" at start, and flipped by the lock and unlock messages.
     */
    Boolean isLock;
    /**
     * True only when from is "history".
     */
    Boolean isHistory;
    private TextView tv_total, tv_lock;
    private FinalDb db;
    private User user;
    private SVProgressHUD loading;
    /**
     * The text that message 6 shows. It must be set before message 6 is sent, because the handler
     * reads it when the message is handled.
     */
    String toast;
    /**
     * 2 locked, 3 unlocked, 4 cancelled, 6 the server's message in toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message dismisses the spinner, including codes the switch ignores, so any
            // message a reply sends ends the loading state.
            loading.dismiss();
            switch (msg.what) {
                case 2:
                    isLock = true;
                    // Called after isLock changes, so the adapter receives the new value.
                    lockParts();
                    tv_lock.setText("解锁");
                    Toast.makeText(InquiryStateActivity.this, "锁定成功", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    isLock = false;
                    lockParts();
                    tv_lock.setText("锁定");
                    Toast.makeText(InquiryStateActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(InquiryStateActivity.this, "询价单已取消", Toast.LENGTH_SHORT).show();
                    // Tells the list that opened this screen that the inquiry changed, then
                    // closes.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 6:
                    Toast.makeText(InquiryStateActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Puts the inquiry's parts or offers in lv_parts through the subclass's adapter.
     */
    abstract void showParts(ListView lv_parts);

    /**
     * Hands isLock and isHistory to the adapter.
     */
    abstract void lockParts();

    /**
     * The callback that reads the reply to state.
     */
    abstract Callback stateCallback(String state);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry_detail);
        inquiry = (InquiryPartBean) getIntent().getSerializableExtra("inquiry");
        String from = getIntent().getStringExtra("from");
        // A missing from is handled because equals is called on the literal: null gives isHistory
        // false and isLock false.
        isHistory = "history".equals(from);
        // History implies locked, so from "history" also sets isLock to true.
        isLock = "Lock".equals(from) || isHistory;
        db = FinalDb.create(this);
        List<User> list = db.findAll(User.class);
        // Only the first stored User is used; with none stored, user is left null.
        if (list.size() != 0) {
            user = list.get(0);
        }
        loading = new SVProgressHUD(this);
        ImageView iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_carName)).setText(inquiry.getModel_title());
        ((TextView) findViewById(R.id.tv_time)).setText("截止时间：" + inquiry.getExpire_time());
        ((TextView) findViewById(R.id.tv_description)).setText(inquiry.getDescription());
        tv_total = (TextView) findViewById(R.id.tv_total);
        // showParts must run before lockParts, because lockParts works on the adapter that
        // showParts creates.
        showParts((ListView) findViewById(R.id.lv_parts));
        lockParts();
        tv_lock = (TextView) findViewById(R.id.tv_lock);
        // The label names the action a tap performs: 解锁 (unlock) when locked, 锁定 (lock) when not.
        tv_lock.setText(isLock ? "解锁" : "锁定");
        tv_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLock is read at click time, so after a lock reply the same button sends
                // unlock.
                changeState(isLock ? "unlock" : "lock");
            }
        });
        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeState("cancel");
            }
        });
        // History screens hide the bottom bar.
        if (isHistory) {
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sum of the picked offers and how many there are.
     */
    void showTotal(double total, int allnum) {
        // For example, a total of 123.456 with 3 picks shows 合计：¥123.46（3个报价）. %.2f rounds to two
        // decimals and uses the default locale's decimal mark.
        tv_total.setText("合计：¥" + String.format("%.2f", total) + "（" + allnum + "个报价）");
    }

    /**
     * state is lock, unlock or cancel; the reply comes back through the handler.
     */
    private void changeState(String state) {
        // The spinner stays up until the handler receives a message.
        loading.showWithStatus("请稍后");
        // The state word is the last path segment, so inquiry id 12 with cancel posts to a path
        // ending inquiries/12/cancel. The phone and token fields identify the buyer.
        Request request = new Request.Builder()
                .url("https://api.shop.example/buyer/inquiries/" + inquiry.getId() + "/" + state)
                .post(new FormEncodingBuilder().add("phone", user.getPhone_full()).add("token", user.getToken()).build())
                .build();
        // Sent through OkHttpClientManager.enqueue so the server redirect applies. The raw
        // Callback runs on okhttp's thread, which is why replies come back through handler.
        OkHttpClientManager.enqueue(request, stateCallback(state));
    }
}
