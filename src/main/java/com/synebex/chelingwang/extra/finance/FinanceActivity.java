/*
 * Shows the user's balance and saved bank cards. The balance comes from the stored User at
 * onCreate; the cards are fetched on every onStart with phone, token and a logo_type parameter,
 * and an "ok" reply's "data" array is parsed by Gson into cardList for CardAdapter. Each row shows
 * a logo loaded from the image host plus the card's logo path, the bank name and the card number.
 * The add button opens AddBankCardActivity.
 */
package com.synebex.chelingwang.extra.finance;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.finance.bean.Bank;

import java.io.IOException;
import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

//我的财务：余额和银行卡
public class FinanceActivity extends BaseActivity {
    private ImageView iv_return;
    private TextView tv_money;
    private ListView lv_card;
    private TextView tv_addcard;
    private SVProgressHUD loading;
    private User user;
    /**
     * Replaced whole by each successful fetch; CardAdapter reads this field on every call, so it
     * draws the newest list.
     */
    private ArrayList<Bank> cardList = new ArrayList<>();
    private CardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance);
        // Expects at least one stored User; get(0) throws when none is stored.
        user = FinalDb.create(getApplicationContext()).findAll(User.class).get(0);
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_money = (TextView) findViewById(R.id.tv_money);
        // Only set when non-null, so with no balance text the layout's own text stays; the card
        // request does not refresh this value.
        if (user.getMoney_text() != null) {
            tv_money.setText(user.getMoney_text());
        }
        lv_card = (ListView) findViewById(R.id.lv_card);
        adapter = new CardAdapter();
        lv_card.setAdapter(adapter);
        tv_addcard = (TextView) findViewById(R.id.tv_addcard);
        tv_addcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FinanceActivity.this, AddBankCardActivity.class));
            }
        });
    }

    /**
     * Also runs on the way back from AddBankCardActivity, so a new card shows at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getMessage();
    }

    private void getMessage() {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.getAsyn("https://api.autoshop.example/finance/cards?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure just hides the spinner and keeps the cards shown before.
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so the spinner goes away on every reply, even one that
                // fails to parse.
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    // A reply without "message" or "data" throws JSONException, which is only
                    // logged and leaves the list as it was.
                    if (object.getString("message").equals("ok")) {
                        // Gson re-reads the data array's JSON text into Bank objects; "[]" gives
                        // an empty list.
                        cardList = new Gson().fromJson(object.getJSONArray("data").toString(), new TypeToken<ArrayList<Bank>>() {
                        }.getType());
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(FinanceActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("logo_type", "small"),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    private class CardAdapter extends BaseAdapter {
        public int getCount() {
            return cardList.size();
        }

        public Object getItem(int position) {
            return cardList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused; logo, name and number are all set again below, so no old card's
            // values remain.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.bankcard_list_item, null);
            }
            Bank card = cardList.get(position);
            ((SimpleDraweeView) convertView.findViewById(R.id.iv_bank)).setImageURI(Uri.parse("https://images.autoshop.example/" + card.getLogo()));
            ((TextView) convertView.findViewById(R.id.tv_bankname)).setText(card.getName());
            ((TextView) convertView.findViewById(R.id.tv_cardnumber)).setText(card.getCard_number());
            return convertView;
        }
    }
}
