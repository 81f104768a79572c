package com.synebex.chelingwang.extra;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.synebex.chelingwang.R;

import io.rong.imkit.RongIM;

/** The home screen: the buyer and seller tabs, the bottom bar and the right-hand menu. */
public class MainActivity extends FragmentActivity {

    /** The page the tabs open on: 1 inquiries, 2 purchases (buyer), 3 quotes, 4 sales (seller). */
    public static int item;
    /** 0 buyer, 1 seller. */
    public static int model;
    /** The bottom bar. */
    public static View rl_bar;
    public static RongIM.OnReceiveUnreadCountChangedListener myReceiveUnreadCountChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rl_bar = findViewById(R.id.rl_bar);
        item = getIntent().getIntExtra("item", 0);
    }
}
