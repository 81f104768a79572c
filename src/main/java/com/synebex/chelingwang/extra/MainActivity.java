/*
 * Hosts the home screen: it swaps one fragment into fl_content for the buyer, seller or quote tab,
 * and it shows or hides a right-hand menu in fl_menu that is created on first use. readIntent
 * turns intent extras into the static item and model. showModel compares model with shownModel, so
 * the fragment is rebuilt only when the tab changes or a new intent forces it. onResume refreshes
 * the tab and, once per instance, connects the first stored user to push and chat. A successful
 * chat connection posts UnreadListenerSetter, which attaches the static unread-count listener that
 * shows or hides the v_unread dot.
 */
package com.synebex.chelingwang.extra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.buyer.BillsFragment;
import com.synebex.chelingwang.buyer.quick.QuickIndexActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutIndexActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.setting.SettingActivity;
import com.synebex.chelingwang.rong.RongCloudEvent;
import com.synebex.chelingwang.seller.fragment.SellerIndexFragment;
import com.synebex.chelingwang.seller.quote.fragement.QuoteFragment;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

/** The home screen: the buyer and seller tabs, the bottom bar and the right-hand menu. */
public class MainActivity extends FragmentActivity {

    /** The page the tabs open on: 1 inquiries, 2 purchases (buyer), 3 quotes, 4 sales (seller). */
    public static int item;
    /** 0 buyer, 1 seller, 2 the seller's quote hall. */
    public static int model;
    /** The bottom bar. */
    public static View rl_bar;
    /**
     * Static so that UnreadListenerSetter can reach it; onCreate creates it before any connect
     * call from onResume can register it.
     */
    public static RongIM.OnReceiveUnreadCountChangedListener myReceiveUnreadCountChangedListener;

    private TextView tv_buyer, tv_seller;
    private ImageView iv_setting, iv_menu;
    private View v_unread, fl_menu;
    private Fragment menuFragment;
    /**
     * Starts at -1, which matches none of the model values 0, 1 or 2, so the first
     * showModel(false) from onResume always builds a fragment.
     */
    private int shownModel = -1;
    /**
     * Set before the connection attempt, so later onResume calls on this instance do not retry a
     * failed connection or a rejected token.
     */
    private boolean connected;
    private FinalDb db;
    /**
     * Created with the activity on the main thread, so Runnables posted to it from the chat
     * callbacks run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = FinalDb.create(getApplicationContext());
        rl_bar = findViewById(R.id.rl_bar);
        v_unread = findViewById(R.id.v_unread);
        fl_menu = findViewById(R.id.fl_menu);
        // Runs before the first onResume, and the tab these extras choose is only shown there.
        readIntent(getIntent());
        myReceiveUnreadCountChangedListener = new RongIM.OnReceiveUnreadCountChangedListener() {
            @Override
            public void onMessageIncreased(int count) {
                // A count of 0 hides the dot; any positive count shows it.
                v_unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        };
        tv_buyer = (TextView) findViewById(R.id.tv_buyer);
        tv_buyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model = 0;
                // Passing false makes a second tap on the tab already shown do nothing instead of
                // recreating its fragment.
                showModel(false);
            }
        });
        tv_seller = (TextView) findViewById(R.id.tv_seller);
        tv_seller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model = 1;
                showModel(false);
            }
        });
        findViewById(R.id.tv_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ShortCutIndexActivity.class));
            }
        });
        findViewById(R.id.tv_quote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model = 2;
                showModel(false);
            }
        });
        findViewById(R.id.tv_quick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, QuickIndexActivity.class));
            }
        });
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fl_menu.getVisibility() == View.VISIBLE) {
                    fl_menu.setVisibility(View.GONE);
                    return;
                }
                // The fragment is added only once; later taps only show or hide its container, so
                // the menu keeps its state between openings.
                if (menuFragment == null) {
                    menuFragment = new MenuRightFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fl_menu, menuFragment).commit();
                }
                fl_menu.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest intent rather than the one that
        // created the activity.
        setIntent(intent);
        readIntent(intent);
        showModel(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MyShopActivity sets model before it returns here.
        showModel(false);
        List<User> list = db.findAll(User.class);
        // Only the first stored user is connected, and only once per activity instance.
        if (!connected && list.size() != 0) {
            connect(list.get(0));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first; only when the menu is hidden does it leave the activity.
        if (fl_menu.getVisibility() == View.VISIBLE) {
            fl_menu.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /** item picks the page; the flag that comes with it picks the side. */
    private void readIntent(Intent intent) {
        // A missing item extra resets item to 0.
        item = intent.getIntExtra("item", 0);
        // Seller flags are checked first, so an intent carrying both seller=true and buyer=true
        // gives model 1; with none of the four flags, model keeps its previous static value.
        if (intent.getBooleanExtra("offers", false) || intent.getBooleanExtra("seller", false)) {
            model = 1;
        } else if (intent.getBooleanExtra("inquiries", false) || intent.getBooleanExtra("buyer", false)) {
            model = 0;
        }
    }

    /** Shows the tab of the current model; force makes a new one, so that it reads item again. */
    private void showModel(boolean force) {
        if (!force && shownModel == model) {
            return;
        }
        shownModel = model;
        tv_buyer.setSelected(model == 0);
        tv_seller.setSelected(model == 1);
        findViewById(R.id.tv_quote).setSelected(model == 2);
        Fragment fragment;
        // Only model 0 gets BillsFragment; 2 gets QuoteFragment, and every other value, including
        // 1, gets SellerIndexFragment.
        if (model == 0) {
            fragment = new BillsFragment();
        } else {
            fragment = model == 2 ? new QuoteFragment() : new SellerIndexFragment();
        }
        // replace drops the previous tab's fragment, so each switch starts the new tab fresh.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
    }

    /** The stored user's push alias and chat connection; once connected, unread counts come in. */
    private void connect(User user) {
        connected = true;
        // For a user whose id is 42, the alias becomes clw_42.
        JPushInterface.setAlias(this, "clw_" + user.getId(), new AliasCallback(this));
        RongIM.connect(user.getChat_token(), new RongIMClient.ConnectCallback() {
            // Both failure callbacks only log, and connected stays true, so nothing retries the
            // connection.
            @Override
            public void onTokenIncorrect() {
                Log.e("tag", "onTokenIncorrect");
            }

            @Override
            public void onSuccess(String userid) {
                // Chat listeners are installed only after a successful connection.
                RongCloudEvent.getInstance().setOtherListener();
                RongCloudEvent.getInstance().initDefaultListener();
                handler.post(new UnreadListenerSetter(MainActivity.this));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.e("tag", "onError");
            }
        });
    }

    private static class UnreadListenerSetter
        implements Runnable
    {
        final MainActivity mainActivity;

        UnreadListenerSetter(MainActivity mainActivity)
        {
            this.mainActivity = mainActivity;
        }

        /**
         * Reads the static listener set in onCreate rather than anything held by mainActivity.
         */
        public void run()
        {
            // Unread-count changes are reported for private conversations only.
            RongIM.getInstance().setOnReceiveUnreadCountChangedListener(MainActivity.myReceiveUnreadCountChangedListener, new Conversation.ConversationType[] { Conversation.ConversationType.PRIVATE });
        }
    }

    private static class AliasCallback
        implements TagAliasCallback
    {
        final MainActivity mainActivity;

        AliasCallback(MainActivity mainActivity)
        {
            this.mainActivity = mainActivity;
        }

        /**
         * The tag and alias result is ignored.
         */
        public void gotResult(int i, String s, Set<String> set)
        {
        }
    }
}
