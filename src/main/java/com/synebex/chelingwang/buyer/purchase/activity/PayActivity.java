/*
 * Pays for one order, using the price and order id passed in the intent and the first stored User.
 * The user picks balance or WeChat from a collapsible list, which sets payType. Confirm then
 * branches on it. Balance payment asks for a password in a dialog, posts it and, on success,
 * parses the returned profile, saves it and opens the order list on its second page. WeChat
 * payment posts for prepay data, keeps it in wechatInfo and hands it to the WeChat SDK. Both
 * network results reach the screen through the handler's messages.
 */
package com.synebex.chelingwang.buyer.purchase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends BaseActivity {

    private ImageView iv_return;
    private TextView tv_price;
    private LinearLayout lv_bankcard;
    private RelativeLayout rl_bankcard;
    private ImageView iv_bank, iv_bank_down, iv_bank_up;
    private TextView tv_confirm;
    /**
     * The WeChat API object, created and registered in onCreate before any payment request can be
     * sent.
     */
    private IWXAPI api;
    /**
     * Written in weChatMethod just before message 1 is sent. The handler reads it to fill the
     * PayReq.
     */
    private JSONObject wechatInfo;
    /**
     * True while the payment-method list is expanded. The header click flips it, and so do both
     * method choices.
     */
    private Boolean isShowList = false;
    /**
     * Stays null until a method is picked. "1" means balance and "2" means WeChat. The confirm
     * button branches on this value.
     */
    private String payType;
    private TextView tv_tixian, tv_yue;
    private LinearLayout ll_yue, ll_wechat;
    /**
     * The first row of the local User table supplies the phone and token for both requests. After
     * a balance payment it is replaced by the profile the server returns.
     */
    private User user;
    private FinalDb db;
    private SVProgressHUD loading;
    /**
     * Both come from the intent extras "id" and "price". The price is only shown as text and is
     * never parsed.
     */
    private String order_id, price;
    private TextView tv_bankname;
    /**
     * Runs on the main thread and takes the network results. Message 1 hands the prepay data in
     * wechatInfo to WeChat. Message 2 saves the user refreshed after a balance payment, then opens
     * the order list in place of this screen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Copies each prepay field by key. If a key is missing, the JSONException is
                    // printed, the later fields stay unset, and the request is still sent.
                    PayReq req = new PayReq();
                    try {
                        req.appId = wechatInfo.getString("appid");
                        req.partnerId = wechatInfo.getString("partnerid");
                        req.prepayId = wechatInfo.getString("prepayid");
                        req.nonceStr = wechatInfo.getString("noncestr");
                        req.timeStamp = wechatInfo.getString("timestamp");
                        req.packageValue = wechatInfo.getString("package");
                        req.sign = wechatInfo.getString("sign");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    api.sendReq(req);
                    //请求支付
                    break;
                case 2:
                    // Writes the refreshed profile from yueMethod back to the local store, so
                    // later screens read the updated user.
                    db.update(user);
                    Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(PayActivity.this, PurchaseActivity.class);
                    // The paid order now waits for delivery: open on "待发货".
                    intent.putExtra("item", 1);
                    startActivity(intent);
                    // Reports success to any caller that started this screen for a result.
                    // finish() removes the pay screen, so Back does not return to it.
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Both extras are read before initView, which shows the price.
        price = getIntent().getStringExtra("price");
        order_id = getIntent().getStringExtra("id");
        // The final true asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        api.registerApp("WECHAT_APP_ID");
        initView();
    }

    private void initView() {
        loading = new SVProgressHUD(this);
        db = FinalDb.create(this);
        // Only the first stored row is used. If the table is empty, user is not assigned.
        List<User> list = db.findAll(User.class);
        if (list.size() != 0) {
            user = list.get(0);
        }
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_price.setText(price);

        tv_tixian = (TextView) findViewById(R.id.tv_tixian);
        tv_yue = (TextView) findViewById(R.id.tv_yue);
        tv_yue.setText("可用余额：" + user.getMoney_text());
        ll_yue = (LinearLayout) findViewById(R.id.ll_yue);
        tv_bankname = (TextView) findViewById(R.id.tv_bankname);
        iv_bank = (ImageView) findViewById(R.id.iv_bank);
        iv_bank_down = (ImageView) findViewById(R.id.iv_bank_down);
        iv_bank_up = (ImageView) findViewById(R.id.iv_bank_up);
        lv_bankcard = (LinearLayout) findViewById(R.id.lv_bankcard);
        rl_bankcard = (RelativeLayout) findViewById(R.id.rl_bankcard);
        // Expands or collapses the payment-method list. Each branch swaps the up and down arrows
        // and flips isShowList.
        rl_bankcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowList) {
                    lv_bankcard.setVisibility(View.GONE);
                    iv_bank_up.setVisibility(View.GONE);
                    iv_bank_down.setVisibility(View.VISIBLE);
                    isShowList = isShowList ? false : true;
                } else {
                    lv_bankcard.setVisibility(View.VISIBLE);
                    iv_bank_up.setVisibility(View.VISIBLE);
                    iv_bank_down.setVisibility(View.GONE);
                    isShowList = isShowList ? false : true;
                }
            }
        });
        ll_wechat = (LinearLayout) findViewById(R.id.ll_wechat);
        // Choosing WeChat updates the header icon and label, collapses the list and sets payType
        // to "2".
        ll_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_bank.setImageResource(R.mipmap.iv_wechat);
                tv_bankname.setText("微信支付");
                lv_bankcard.setVisibility(View.GONE);
                iv_bank_up.setVisibility(View.GONE);
                tv_tixian.setVisibility(View.GONE);
                iv_bank_down.setVisibility(View.VISIBLE);
                isShowList = isShowList ? false : true;
                payType = "2";
            }
        });
        // Choosing balance updates the header and sets payType to "1".
        ll_yue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_bank.setImageResource(R.mipmap.iv_yue);
                tv_bankname.setText("余额支付");
                lv_bankcard.setVisibility(View.GONE);
                tv_tixian.setVisibility(View.GONE);
                iv_bank_up.setVisibility(View.GONE);
                iv_bank_down.setVisibility(View.VISIBLE);
                isShowList = isShowList ? false : true;
                payType = "1";
            }
        });
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No method chosen shows a prompt. Balance goes through the password dialog. Any
                // other value pays by WeChat, but only when BaseApp reports that WeChat is
                // installed.
                if (payType == null) {
                    Toast.makeText(PayActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (payType.equals("1")) {
                    showDialog();
                    return;
                }
                if (BaseApp.isWeixinAvilible(PayActivity.this)) {
                    weChatMethod();
                } else {
                    Toast.makeText(PayActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Shows a password dialog with the order price. Confirm hands the typed password to yueMethod.
     * Cancel just closes the dialog.
     */
    private void showDialog() {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.rl_password, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // show() comes before setContentView because the dialog's window content is set only after
        // the dialog is showing.
        dialog.show();
        dialog.getWindow().setContentView(layout);
        // Clears the window flags that keep the dialog unfocusable and block the input method, so
        // et_pwd can take focus and typing.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); //让对话框中的输入框能弹出软键盘
        TextView tv_price = (TextView) layout.findViewById(R.id.tv_price);
        tv_price.setText(price);
        final EditText et_pwd = (EditText) layout.findViewById(R.id.et_pwd);
        TextView btnCancel = (TextView) layout.findViewById(R.id.tv_cancle);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView comfirm = (TextView) layout.findViewById(R.id.tv_confirm);
        comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is read when the button is tapped. The dialog closes at once,
                // before any server reply arrives.
                yueMethod(et_pwd.getText().toString());
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks the server for prepay data for this order. On "ok" the "data" object is kept in
     * wechatInfo and message 1 passes it to WeChat. The loading indicator is dismissed when a
     * response arrives or the request fails.
     */
    private void weChatMethod() {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.postAsyn("https://api.carparts.example/payment/prepay",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        loading.dismiss();
                        Toast.makeText(PayActivity.this, "您的网络有问题", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // Only the message "ok" counts as success. Any other message text is
                            // shown to the user as a toast.
                            if (object.getString("message").equals("ok")) {
                                loading.dismiss();
                                wechatInfo = object.getJSONObject("data");
                                // Sends the work through message 1, so the PayReq is built and
                                // sent in handleMessage.
                                handler.sendEmptyMessage(1);
                            } else {
                                loading.dismiss();
                                Toast.makeText(PayActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("order_id", order_id),
                new OkHttpClientManager.Param("pay_type", "weixin"),
                new OkHttpClientManager.Param("bank_name", "weixin"),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * Posts a balance payment for order_id with the given password. On "ok" the "profile" object
     * becomes the new user, and message 2 saves it and moves to the order list. Any other message
     * is shown as a toast, and a network failure shows a network-error toast.
     */
    private void yueMethod(final String pwd) {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.postAsyn("https://api.carparts.example/payment/prepay",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        loading.dismiss();
                        Toast.makeText(PayActivity.this, "您的网络有问题", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getString("message").equals("ok")) {
                                loading.dismiss();
                                user = new User();
                                // Gson maps the profile JSON fields onto a new User, which
                                // replaces the one loaded from FinalDb.
                                user = new Gson().fromJson(object.getJSONObject("profile").toString(), new TypeToken<User>() {
                                }.getType());
                                handler.sendEmptyMessage(2);

                            } else {
                                loading.dismiss();
                                Toast.makeText(PayActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("order_id", order_id),
                new OkHttpClientManager.Param("pay_type", "balance"),
                new OkHttpClientManager.Param("bank_name", "weixin"),
                new OkHttpClientManager.Param("password", pwd),
                new OkHttpClientManager.Param("token", user.getToken()));
    }
}
