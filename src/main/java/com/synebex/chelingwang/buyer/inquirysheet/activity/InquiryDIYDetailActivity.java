package com.synebex.chelingwang.buyer.inquirysheet.activity;

import android.widget.ListView;

import com.squareup.okhttp.Callback;
import com.synebex.chelingwang.buyer.inquirysheet.adapter.DIYCarAdapter;

/**
 * 自配件询价单详情：the offers by seller store, each with the parts it offers. While the inquiry is
 * open the buyer picks parts (DIYCarAdapter posts each pick to choose, which places the order); the
 * inquiry can be locked, unlocked or cancelled. Opened for result from the inquiry lists with
 * "inquiry" and "from".
 */
public class InquiryDIYDetailActivity extends InquiryStateActivity {

    public interface MyLockListener {
        void Lock(Boolean isLock, Boolean isHistory);
    }

    private DIYCarAdapter adapter;

    @Override
    void showParts(ListView lv_parts) {
        adapter = new DIYCarAdapter(this, inquiry.getId(), new DIYCarAdapter.CartListener() {
            @Override
            public void onTotalPriceChange(double total, int allnum) {
                showTotal(total, allnum);
            }
        });
        lv_parts.setAdapter(adapter);
        adapter.setData(inquiry.getOffers());
    }

    @Override
    void lockParts() {
        adapter.Lock(isLock, isHistory);
    }

    @Override
    Callback stateCallback(String state) {
        return new InquiryDIYDetailStateCallback(this, state);
    }
}
