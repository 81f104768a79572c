package com.synebex.chelingwang.buyer.inquirysheet.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.okhttp.Callback;
import com.synebex.chelingwang.buyer.inquirysheet.adapter.CartAdapter;

/**
 * 询价单详情：each part with its sellers' offers. While the inquiry is open the buyer picks one offer
 * per part (CartAdapter posts each pick to choose, which places the order); the inquiry can be
 * locked, unlocked or cancelled. Opened for result from the inquiry lists with "inquiry" and "from".
 */
public class InquiryDetailActivity extends InquiryStateActivity {

    public interface MyLockListener {
        void Lock(Boolean isLock, Boolean isHistory);

        void showList(int position);
    }

    private CartAdapter adapter;

    @Override
    void showParts(ListView lv_parts) {
        adapter = new CartAdapter(this, inquiry.getId(), new CartAdapter.CartListener() {
            @Override
            public void onTotalPriceChange(double price, int n) {
                showTotal(price, n);
            }
        });
        lv_parts.setAdapter(adapter);
        lv_parts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.showList(position);
            }
        });
        adapter.setData(inquiry.getParts());
    }

    @Override
    void lockParts() {
        adapter.Lock(isLock, isHistory);
    }

    @Override
    Callback stateCallback(String state) {
        return new InquiryDetailStateCallback(this, state);
    }
}
