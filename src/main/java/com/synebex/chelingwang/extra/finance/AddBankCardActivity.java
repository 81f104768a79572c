/*
 * Lets the stored user add a bank card: it loads a list of banks from the server, lets the user
 * pick one and type a card number, then posts the card. onCreate runs initView first, which reads
 * the user from the local FinalDb and wires every view. Only when a user exists does getMessage
 * fetch the bank list. The list lands in bankCardArrayList, and a message to handler refreshes
 * BankAdapter. Picking a bank sets upCardId, which the confirm button needs before upMethod sends
 * the card.
 */
package com.synebex.chelingwang.extra.finance;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.GsonInstrumentation;
import com.blueware.agent.android.instrumentation.JSONArrayInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.finance.bean.Bank;
import com.synebex.chelingwang.widget.ClearEditText;
import com.synebex.chelingwang.widget.swipemenulistview.SwipeMenuListView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBankCardActivity extends BaseActivity {
    /**
     * Reads bankCardArrayList on every call, so it sees the list that getMessage swaps in.
     */
    private BankAdapter adapter;
    /**
     * Starts empty so the adapter shows no rows until the bank list arrives. getMessage replaces
     * the whole object rather than filling it.
     */
    private ArrayList<Bank> bankCardArrayList = new ArrayList();
    private CheckBox cb_default;
    private FinalDb db;
    private ClearEditText et_cardNumber;
    private SimpleDraweeView iv_bank;
    private ImageView iv_bank_down;
    private ImageView iv_bank_up;
    private ImageView iv_return;
    private SVProgressHUD loading;
    private SwipeMenuListView lv_bankcard;
    private RelativeLayout rl_bankcard;
    private TextView tv_bankname;
    private TextView tv_confirm;
    private TextView tv_tixian;
    /**
     * Id of the chosen bank, sent as bank_code. It stays null until a list row is tapped, and the
     * confirm button checks for that.
     */
    private String upCardId;
    private User user;
    /**
     * True while the bank list is open. The header click and the row click both flip it.
     */
    private Boolean isShowList = Boolean.valueOf(false);
    /**
     * Sent as is_default. The checkbox listener keeps it at the text "true" or "false", never a
     * boolean.
     */
    private String isdefault = "false";
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so
     * notifyDataSetChanged runs there however the HTTP callback arrives. Message 1 is the only
     * code handled.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_card);
        initView();
        // With no stored user there is nobody to add a card for: the screen asks for a login and
        // closes.
        if (this.user == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        getMessage();
    }

    private void initView() {
        this.loading = new SVProgressHUD(this);
        this.db = FinalDb.create(getApplicationContext());
        List<User> list = this.db.findAll(User.class);
        // Only the first stored User is used. With no stored user, user stays null and onCreate
        // closes the screen before either request, which read its phone and token.
        if (list.size() != 0) {
            this.user = list.get(0);
        }
        this.iv_return = (ImageView) findViewById(R.id.iv_return);
        this.iv_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        this.et_cardNumber = (ClearEditText) findViewById(R.id.et_cardNumber);
        // showType is set on ClearEditText right after lookup; upMethod later strips any spaces
        // from the text it reads.
        this.et_cardNumber.showType = true;
        this.cb_default = (CheckBox) findViewById(R.id.cb_default);
        this.cb_default.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isdefault = "true";
                } else {
                    isdefault = "false";
                }
            }
        });
        this.lv_bankcard = (SwipeMenuListView) findViewById(R.id.lv_bankcard);
        this.tv_tixian = (TextView) findViewById(R.id.tv_tixian);
        this.rl_bankcard = (RelativeLayout) findViewById(R.id.rl_bankcard);
        this.iv_bank_up = (ImageView) findViewById(R.id.iv_bank_up);
        this.iv_bank_down = (ImageView) findViewById(R.id.iv_bank_down);
        this.iv_bank = (SimpleDraweeView) findViewById(R.id.iv_bank);
        this.tv_bankname = (TextView) findViewById(R.id.tv_bankname);
        // Toggles the bank list. newState always ends as the opposite of isShowList: when it is
        // false the list and up arrow show, the default checkbox hides, and isShowList becomes
        // true; tapping again reverses every view and sets it to false.
        this.rl_bankcard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean newState = true;
                if (isShowList.booleanValue()) {
                    lv_bankcard.setVisibility(View.GONE);
                    iv_bank_up.setVisibility(View.GONE);
                    iv_bank_down.setVisibility(View.VISIBLE);
                    cb_default.setVisibility(View.VISIBLE);
                    if (isShowList.booleanValue()) {
                        newState = false;
                    }
                    isShowList = Boolean.valueOf(newState);
                    return;
                }
                lv_bankcard.setVisibility(View.VISIBLE);
                iv_bank_up.setVisibility(View.VISIBLE);
                iv_bank_down.setVisibility(View.GONE);
                cb_default.setVisibility(View.GONE);
                if (isShowList.booleanValue()) {
                    newState = false;
                }
                isShowList = Boolean.valueOf(newState);
            }
        });
        this.adapter = new BankAdapter();
        this.lv_bankcard.setAdapter(this.adapter);
        // Because the list is only visible while isShowList is true, this flip sets it back to
        // false, matching the closed views set here. The tapped position indexes
        // bankCardArrayList, which is the list the adapter is drawing.
        this.lv_bankcard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lv_bankcard.setVisibility(View.GONE);
                iv_bank_up.setVisibility(View.GONE);
                tv_tixian.setVisibility(View.GONE);
                iv_bank_down.setVisibility(View.VISIBLE);
                cb_default.setVisibility(View.VISIBLE);
                isShowList = Boolean.valueOf(!isShowList.booleanValue());
                upCardId = bankCardArrayList.get(position).getId();
                // The logo field is a path joined onto a fixed image host, the same way each list
                // row builds its own logo.
                iv_bank.setImageURI(Uri.parse("https://images.autoshop.example/" + bankCardArrayList.get(position).getLogo()));
                tv_bankname.setText(bankCardArrayList.get(position).getName());
            }
        });
        this.tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        this.tv_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks the number first, then the bank, so only one toast shows per tap. The
                // empty check is on the raw text, so a number made only of spaces passes here.
                if (et_cardNumber.getText().toString().equals("")) {
                    Toast.makeText(AddBankCardActivity.this, "银行卡号不能为空", Toast.LENGTH_LONG).show();
                } else if (upCardId == null) {
                    Toast.makeText(AddBankCardActivity.this, "请选择银行", Toast.LENGTH_LONG).show();
                } else {
                    upMethod();
                }
            }
        });
    }

    /**
     * Posts the card with the user's phone and token. The number's spaces are removed, so "6222
     * 0000 1111" is sent as "622200001111".
     */
    private void upMethod() {
        this.loading.showWithStatus("请稍后");
        OkHttpClientManager.postAsyn("https://api.autoshop.example/finance/cards", new OkHttpClientManager.StringCallback() {
            // A network failure only hides the progress HUD. No message is shown, and the screen
            // stays open for another try.
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                try {
                    JSONObject object = JSONObjectInstrumentation.init(response);
                    // The reply's "message" field decides the result: "ok" closes the screen after
                    // a toast, and any other text is shown to the user as the error.
                    if (object.getString("message").equals("ok")) {
                        loading.dismiss();
                        Toast.makeText(AddBankCardActivity.this, "添加成功", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    loading.dismiss();
                    Toast.makeText(AddBankCardActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", this.user.getPhone_full()), new OkHttpClientManager.Param("bank_code", this.upCardId), new OkHttpClientManager.Param("card_number", this.et_cardNumber.getText().toString().replaceAll(" ", "")), new OkHttpClientManager.Param("is_default", this.isdefault), new OkHttpClientManager.Param("token", this.user.getToken()));
    }

    /**
     * Called once from onCreate after the user check, because its params read the user's phone and
     * token. It asks for small logos, which the list rows and the chosen bank's icon then load.
     */
    private void getMessage() {
        this.loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.autoshop.example/finance/banks?", new OkHttpClientManager.StringCallback() {
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            public void onResponse(String response) {
                Log.e("response", response);
                Gson gson = new Gson();
                try {
                    JSONObject object = JSONObjectInstrumentation.init(response);
                    if (object.getString("message").equals("ok")) {
                        loading.dismiss();
                        JSONArray jsonArray = object.getJSONArray("data");
                        String str = !(jsonArray instanceof JSONArray) ? jsonArray.toString() : JSONArrayInstrumentation.toString(jsonArray);
                        // A TypeToken is needed because a plain ArrayList class loses the Bank
                        // element type, and Gson would otherwise build untyped maps.
                        Type type = new TypeToken<ArrayList<Bank>>() {
                        }.getType();
                        bankCardArrayList = (ArrayList) (!(gson instanceof Gson) ? gson.fromJson(str, type) : GsonInstrumentation.fromJson((Gson) gson, str, type));
                        // The list is assigned before the message is sent, so by the time the
                        // handler runs it already holds the new banks.
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    loading.dismiss();
                    Toast.makeText(AddBankCardActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", this.user.getPhone_full()), new OkHttpClientManager.Param("logo_type", "small"), new OkHttpClientManager.Param("token", this.user.getToken()));
    }

    /**
     * The rows are banks rather than cards, so the card number view in the shared row layout is
     * hidden.
     */
    private class BankAdapter extends BaseAdapter {
        public BankAdapter() {
        }

        public int getCount() {
            return bankCardArrayList.size();
        }

        public Object getItem(int position) {
            return bankCardArrayList.get(position);
        }

        /**
         * The position itself serves as the id, since the adapter keeps no separate id per row.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; every field is set again below, so nothing stale
            // from an earlier bank remains.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.bankcard_list_item, null);
            }
            Bank bandCard = bankCardArrayList.get(position);
            SimpleDraweeView iv_bank = (SimpleDraweeView) convertView.findViewById(R.id.iv_bank);
            TextView tv_bankname = (TextView) convertView.findViewById(R.id.tv_bankname);
            ((TextView) convertView.findViewById(R.id.tv_cardnumber)).setVisibility(View.GONE);
            iv_bank.setImageURI(Uri.parse("https://images.autoshop.example/" + bandCard.getLogo()));
            tv_bankname.setText(bandCard.getName());
            return convertView;
        }
    }
}
