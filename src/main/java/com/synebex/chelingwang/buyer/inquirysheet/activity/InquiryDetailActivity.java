package com.synebex.chelingwang.buyer.inquirysheet.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.inquirysheet.adapter.CartAdapter;
import com.synebex.chelingwang.buyer.inquirysheet.bean.InquiryPartBean;
import com.synebex.chelingwang.comm.user.User;

import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 询价单详情：each part with its sellers' offers. While the inquiry is open the buyer picks one offer
 * per part (CartAdapter posts each pick to choose, which places the order); the inquiry can be
 * locked, unlocked or cancelled. Opened for result from the inquiry lists with "inquiry" and "from".
 */
public class InquiryDetailActivity extends BaseActivity {

    public interface MyLockListener {
        void Lock(Boolean isLock, Boolean isHistory);

        void showList(int position);
    }

    private InquiryPartBean inquiry;
    private Boolean isLock;
    private Boolean isHistory;
    private CartAdapter adapter;
    private TextView tv_total, tv_lock;
    private FinalDb db;
    private User user;
    private SVProgressHUD loading;
    String toast;
    /**
     * 2 locked, 3 unlocked, 4 cancelled, 6 the server's message in toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loading.dismiss();
            switch (msg.what) {
                case 2:
                    isLock = true;
                    adapter.Lock(isLock, isHistory);
                    tv_lock.setText("解锁");
                    Toast.makeText(InquiryDetailActivity.this, "锁定成功", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    isLock = false;
                    adapter.Lock(isLock, isHistory);
                    tv_lock.setText("锁定");
                    Toast.makeText(InquiryDetailActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(InquiryDetailActivity.this, "询价单已取消", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 6:
                    Toast.makeText(InquiryDetailActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry_detail);
        inquiry = (InquiryPartBean) getIntent().getSerializableExtra("inquiry");
        String from = getIntent().getStringExtra("from");
        isHistory = "history".equals(from);
        isLock = "Lock".equals(from) || isHistory;
        db = FinalDb.create(this);
        List<User> list = db.findAll(User.class);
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
        adapter = new CartAdapter(this, inquiry.getId(), new CartAdapter.CartListener() {
            @Override
            public void onTotalPriceChange(double price, int n) {
                tv_total.setText("合计：¥" + String.format("%.2f", price) + "（" + n + "个报价）");
            }
        });
        ListView lv_parts = (ListView) findViewById(R.id.lv_parts);
        lv_parts.setAdapter(adapter);
        lv_parts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.showList(position);
            }
        });
        adapter.setData(inquiry.getParts());
        adapter.Lock(isLock, isHistory);
        tv_lock = (TextView) findViewById(R.id.tv_lock);
        tv_lock.setText(isLock ? "解锁" : "锁定");
        tv_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        if (isHistory) {
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        }
    }

    /**
     * state is lock, unlock or cancel; the reply comes back through the handler.
     */
    private void changeState(String state) {
        loading.showWithStatus("请稍后");
        Request request = new Request.Builder()
                .url("https://api.shop.example/buyer/inquiries/" + inquiry.getId() + "/" + state)
                .post(new FormEncodingBuilder().add("phone", user.getPhone_full()).add("token", user.getToken()).build())
                .build();
        OkHttpClientManager.enqueue(request, new InquiryDetailStateCallback(this, state));
    }
}
