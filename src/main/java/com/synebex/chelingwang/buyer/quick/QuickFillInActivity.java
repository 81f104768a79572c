/*
 * Collects a car, an optional VIN and a growing list of parts, then submits the list and opens
 * QuickOrderActivity. Parts arrive one at a time from QuickSearchActivity through onActivityResult
 * and are appended to partList, which the adapter displays. The next button first requires a
 * stored User, then a valid VIN when one must be typed, and only then calls commit. commit's
 * PartsCallback reports through handler, which was created with the activity on the main thread.
 * handler moves on to QuickOrderActivity on success or shows the server's message otherwise.
 */
package com.synebex.chelingwang.buyer.quick;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.bean.Part;
import com.synebex.chelingwang.buyer.shortcut.ShortCutFillInActivity;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.LoginActivity;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.seller.bean.CarBean;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The structured counterpart of ShortCutFillInActivity: the buyer lists the parts needed, found
 * through QuickSearchActivity. The list is sent to the server, then QuickOrderActivity posts the
 * inquiry.
 */
public class QuickFillInActivity extends BaseActivity {
    /**
     * Server error text, written by PartsCallback before it sends code 3, and read by handler when
     * it shows the toast.
     */
    String toast;
    private CarBean carBean;
    /**
     * Never null after onCreate, because a missing extra gives an empty list. The adapter is built
     * on this list, and new parts are added to it in place.
     */
    private List<Part> partList;
    /**
     * inquiry_id is only passed on to ShortCutFillInActivity. vin is "0" until the user types one,
     * which then replaces it in upper case.
     */
    private String inquiry_id, vin;
    private LinearLayout ll_vin;
    private EditText et_vin;
    private BaseAdapter adapter;
    /**
     * Local store whose User rows stand for the logged-in account; commit reads the first row for
     * phone and token.
     */
    private FinalDb db;
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_fill_in);
        carBean = (CarBean) getIntent().getSerializableExtra("carBean");
        vin = getIntent().getStringExtra("vin");
        partList = (List<Part>) getIntent().getSerializableExtra("partList");
        if (partList == null) {
            partList = new ArrayList<Part>();
        }
        inquiry_id = getIntent().getStringExtra("inquiry_id");
        db = FinalDb.create(this);
        loading = new SVProgressHUD(this);
        findViewById(R.id.tv_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the free-text form carries over the car, VIN, inquiry id and the
                // parts picked so far. This screen is then finished, so back does not return to
                // it.
                Intent intent = new Intent(QuickFillInActivity.this, ShortCutFillInActivity.class);
                intent.putExtra("carBean", carBean);
                intent.putExtra("partList", (Serializable) partList);
                intent.putExtra("inquiry_id", inquiry_id);
                intent.putExtra("vin", vin);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens the home screen explicitly instead of returning to whichever screen
                // opened this one.
                startActivity(new Intent(QuickFillInActivity.this, MainActivity.class));
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_carName)).setText(carBean.getName());
        ((SimpleDraweeView) findViewById(R.id.iv_logo)).setImageURI(Uri.parse("https://img.partshop.example/" + carBean.getLogo()));
        TextView tv_VIN = (TextView) findViewById(R.id.tv_VIN);
        ll_vin = (LinearLayout) findViewById(R.id.ll_vin);
        et_vin = (EditText) findViewById(R.id.et_vin);
        // "0" means no VIN was passed in, so the user has to type one.
        if (vin.equals("0")) {
            ll_vin.setVisibility(View.VISIBLE);
            tv_VIN.setVisibility(View.GONE);
        } else {
            ll_vin.setVisibility(View.GONE);
            tv_VIN.setText("VIN码：" + vin);
        }
        ListView lv_part = (ListView) findViewById(R.id.lv_part);
        adapter = new QuickPartsAdapter(this, partList);
        lv_part.setAdapter(adapter);
        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is the only one onActivityResult acts on, and each OK result
                // appends one Part.
                startActivityForResult(new Intent(QuickFillInActivity.this, QuickSearchActivity.class), 2);
            }
        });
        findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored User row counts as being logged in.
                if (db.findAll(User.class).size() == 0) {
                    // onActivityResult ignores request code 1, so after logging in the user taps
                    // next again to submit.
                    startActivityForResult(new Intent(QuickFillInActivity.this, LoginActivity.class), 1);
                } else if (ll_vin.isShown() && !BaseApp.vinCheck(et_vin.getText().toString())) {
                    // Reached only when the VIN box is visible and BaseApp.vinCheck rejects its
                    // text, so commit is not called.
                    Toast.makeText(QuickFillInActivity.this, "请输入正确的VIN码", Toast.LENGTH_SHORT).show();
                } else {
                    if (ll_vin.isShown()) {
                        // The typed text is checked before upper-casing, then stored upper-cased,
                        // so QuickOrderActivity and the inquiry receive that form.
                        vin = et_vin.getText().toString().toUpperCase();
                    }
                    commit();
                }
            }
        });
    }

    /** Sends the chosen parts; the server keeps them for the inquiry QuickOrderActivity posts. */
    private void commit() {
        loading.showWithStatus("请稍后");
        // Row 0 exists here, because the next button calls commit only when findAll returned at
        // least one User.
        User user = db.findAll(User.class).get(0);
        // The whole list goes as one JSON array string in the parts field, next to the stored
        // user's phone and token. An empty list is sent as [].
        Request request = new Request.Builder().url("https://api.partsapp.example/buyer/inquiries/parts")
                .post(new FormEncodingBuilder()
                        .add("phone", user.getPhone_full())
                        .add("token", user.getToken())
                        .add("parts", new Gson().toJson(partList))
                        .build()).build();
        // Returns at once. The reply arrives later in PartsCallback, and the spinner stays up
        // until handler dismisses it.
        OkHttpClientManager.enqueue(request, new PartsCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, including the login's 1, and cancelled searches change nothing
        // here.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            partList.add((Part) data.getSerializableExtra("part"));
            adapter.notifyDataSetChanged();
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Every message first hides the spinner that commit showed, whatever code it carries.
            loading.dismiss();
            switch (msg.what) {
                case 2:
                    // Code 2 sends the same car, VIN and part list to QuickOrderActivity. This
                    // screen is not finished and stays underneath.
                    Intent intent = new Intent(QuickFillInActivity.this, QuickOrderActivity.class);
                    intent.putExtra("carBean", carBean);
                    intent.putExtra("vin", vin);
                    intent.putExtra("partList", (Serializable) partList);
                    startActivity(intent);
                    break;
                case 3:
                    // Code 3 shows the text PartsCallback stored in toast just before sending it.
                    Toast.makeText(QuickFillInActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles the submit reply. "ok" sends handler code 2. Any other message is stored in toast, and
     * then code 3 is sent.
     */
    private static class PartsCallback implements Callback {
        /**
         * Used only to reach the screen's toast field and handler.
         */
        final QuickFillInActivity activity;

        PartsCallback(QuickFillInActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
        }

        public void onResponse(Response response) throws IOException {
            String htmlStr = response.body().string();

            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                Log.e("object", object instanceof JSONObject?JSONObjectInstrumentation.toString(object):object.toString());
                if(object.getString("message").equals("ok")) {
                    // Sent as an empty message, because the handler takes everything it needs from
                    // the activity's own fields.
                    this.activity.handler.sendEmptyMessage(2);
                } else {
                    this.activity.toast = object.getString("message");
                    this.activity.handler.sendEmptyMessage(3);
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing message key is only logged, and no handler message is
                // sent.
                e.printStackTrace();
            }
        }
    }
}
