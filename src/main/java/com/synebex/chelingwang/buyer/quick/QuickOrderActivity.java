/*
 * Shows the car, VIN and chosen parts read-only, and fetches the buyer's default delivery address
 * from the server. The buyer picks new or used parts, a quality for new parts and an invoice type.
 * getMessage runs on every onStart and after AddressAddActivity returns, so address holds the
 * result of the latest successful fetch. The next button calls commit only once address is set.
 * commit posts the form, and one of two callbacks reports back through handler: code 2 returns to
 * the home screen, and code 3 shows the server's message.
 */
package com.synebex.chelingwang.buyer.quick;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.bean.Part;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.MainActivity;
import com.synebex.chelingwang.extra.address.AddressAddActivity;
import com.synebex.chelingwang.extra.address.AddressListActivity;
import com.synebex.chelingwang.extra.bean.Address;
import com.synebex.chelingwang.seller.bean.CarBean;

import java.io.IOException;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms and posts a quick inquiry: the parts chosen in QuickFillInActivity, new parts (with
 * the quality wanted) or used ones, the delivery address and the invoice type.
 */
public class QuickOrderActivity extends BaseActivity {
    /**
     * Server error text, set by either inquiry callback just before it sends code 3.
     */
    String toast;
    private CarBean carBean;
    private String vin;
    /**
     * Used here only to fill the list view; commit does not put the parts into the form.
     */
    private List<Part> partList;
    private User user;
    /**
     * Null until getMessage gets an "ok" reply. The next button refuses to submit while it is
     * null, so commit's address.getId() is reached only with an address.
     */
    private Address address;
    /**
     * The starting values equal the fallbacks the radio listeners use for unlisted buttons
     * (invoice "0", quality "CRT"), plus new parts. They hold until the user changes a group.
     */
    private String invoice_type = "0";
    private String preference = "CRT";
    private boolean isNew = true;
    private RelativeLayout rl_address, rl_noaddress;
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_order);
        // This screen is opened from QuickFillInActivity only after that screen found a stored
        // User, so get(0) has a row.
        user = FinalDb.create(this).findAll(User.class).get(0);
        carBean = (CarBean) getIntent().getSerializableExtra("carBean");
        vin = getIntent().getStringExtra("vin");
        partList = (List<Part>) getIntent().getSerializableExtra("partList");
        loading = new SVProgressHUD(this);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_carName)).setText(carBean.getName());
        ((SimpleDraweeView) findViewById(R.id.iv_logo)).setImageURI(Uri.parse("https://pics.shop.example/" + carBean.getLogo()));
        ((TextView) findViewById(R.id.tv_VIN)).setText("VIN码：" + vin);
        ((ListView) findViewById(R.id.lv_part)).setAdapter(new QuickPartsAdapter(this, partList));
        rl_address = (RelativeLayout) findViewById(R.id.rl_address);
        rl_noaddress = (RelativeLayout) findViewById(R.id.rl_noaddress);
        rl_noaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1, so on return onActivityResult fetches the default address again,
                // whatever the result.
                startActivityForResult(new Intent(QuickOrderActivity.this, AddressAddActivity.class), 1);
            }
        });
        rl_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not started for a result, so nothing comes back here directly.
                startActivity(new Intent(QuickOrderActivity.this, AddressListActivity.class));
            }
        });
        final View rg_preference = findViewById(R.id.rg_preference);
        ((RadioGroup) findViewById(R.id.rg_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button in this group other than rb_new means used parts.
                isNew = checkedId == R.id.rb_new;
                // The quality (原厂件, 同质件, 品牌件) is asked only for new parts.
                rg_preference.setVisibility(isNew ? View.VISIBLE : View.GONE);
            }
        });
        ((RadioGroup) rg_preference).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The quality is kept when the buyer switches to used parts, but commit sends it
                // only with part_type NEW.
                preference = checkedId == R.id.rb_chp ? "CHP" : checkedId == R.id.rb_bra ? "BRA" : "CRT";
            }
        });
        ((RadioGroup) findViewById(R.id.rg_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other button in the group gives "0", the same as the starting value.
                invoice_type = checkedId == R.id.rb_ordinary ? "1" : checkedId == R.id.rb_spice ? "2" : "0";
            }
        });
        findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an address nothing is posted, and the toast says the delivery address
                // cannot be empty.
                if (address == null) {
                    Toast.makeText(QuickOrderActivity.this, "收货地址不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    commit();
                }
            }
        });
    }

    /** Reloads the default address on every return, as after AddressListActivity. */
    @Override
    protected void onStart() {
        super.onStart();
        // On the first launch this is also the initial address fetch, right after onCreate.
        getMessage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the AddressAddActivity request uses code 1. onStart may also have fetched the
        // address on the same return.
        if (requestCode == 1) {
            getMessage();
        }
    }

    private void getMessage() {
        // Each fetch shows the spinner, and both callbacks dismiss it before doing anything else.
        loading.showWithStatus("请稍后");
        // The user id goes into the path, and phone and token are passed as Params. The reply's
        // data object is read as the default address.
        OkHttpClientManager.getAsyn("https://api.shop.example/users/" + user.getId() + "/default_address?",
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                        loading.dismiss();
                    }

                    @Override
                    public void onResponse(String response) {
                        loading.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("message").equals("ok")) {
                                // Replaces any earlier address. A non-"ok" reply leaves the
                                // previous address, or null, in place.
                                address = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), Address.class);
                                // Swaps the add-address panel for the filled one. The filled panel
                                // shows province, city, district and street run together with no
                                // separator, then the name and the mobile number.
                                rl_noaddress.setVisibility(View.GONE);
                                rl_address.setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.tv_addAddress)).setText(address.getProvince() + address.getCity()
                                        + address.getDistrict() + address.getAddress());
                                ((TextView) findViewById(R.id.tv_name)).setText(address.getName());
                                ((TextView) findViewById(R.id.tv_phone)).setText(address.getMobile());
                            } else {
                                // The server's message is shown as it is, and the panels stay as
                                // they were.
                                Toast.makeText(QuickOrderActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /** Posts the inquiry; the parts are the ones QuickFillInActivity sent. */
    private void commit() {
        loading.showWithStatus("正在提交");
        // The base form is the same for both part types: account, car model id, name and logo,
        // VIN, invoice type and address id.
        FormEncodingBuilder form = new FormEncodingBuilder()
                .add("phone", user.getPhone_full())
                .add("token", user.getToken())
                .add("model_id", carBean.getId())
                .add("model_title", carBean.getName())
                .add("brand_logo", carBean.getLogo())
                .add("vin", vin)
                .add("invoice_type", invoice_type)
                .add("address_id", address.getId());
        if (isNew) {
            // NEW inquiries add the quality code. The URL and the base form are the same in both
            // branches; only the callback class differs.
            form.add("part_type", "NEW").add("preference", preference);
            OkHttpClientManager.enqueue(new Request.Builder().url("https://api.partsapp.example/buyer/inquiries")
                    .post(form.build()).build(), new NewPartsInquiryCallback(this));
        } else {
            form.add("part_type", "OLD");
            OkHttpClientManager.enqueue(new Request.Builder().url("https://api.partsapp.example/buyer/inquiries")
                    .post(form.build()).build(), new UsedPartsInquiryCallback(this));
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Every reply hides the submit spinner, whatever code it carries.
            loading.dismiss();
            switch (msg.what) {
                case 2:
                    Toast.makeText(QuickOrderActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                    // The new inquiry shows on the buyer's inquiry page of the home screen.
                    Intent intent = new Intent(QuickOrderActivity.this, MainActivity.class);
                    intent.putExtra("inquiries", true);
                    intent.putExtra("item", 1);
                    // With CLEAR_TOP, if a MainActivity is already in the task, the screens above
                    // it are closed, such as a QuickFillInActivity left underneath. finish then
                    // ends this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                case 3:
                    // Code 3 shows the stored server message, and the form stays filled, so the
                    // buyer can change it and submit again.
                    Toast.makeText(QuickOrderActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Uses the same codes as the other order reply, but does not log the body.
     */
    private static class NewPartsInquiryCallback implements Callback {
        /**
         * Used only to reach the screen's toast field and handler.
         */
        final QuickOrderActivity activity;

        NewPartsInquiryCallback(QuickOrderActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
        }

        public void onResponse(Response response) {
            // Reading the body sits inside the try, so an IOException is caught and logged here
            // instead of leaving onResponse.
            try {
                String ob = response.body().string();
                JSONObject object = JSONObjectInstrumentation.init(ob);
                // A missing message key throws JSONException, which is caught below, so no code is
                // sent.
                if(object.getString("message").equals("ok")) {
                    this.activity.handler.sendEmptyMessage(2);
                } else {
                    // toast is written before code 3 is queued, so the handler finds the text when
                    // it runs.
                    this.activity.toast = object.getString("message");
                    this.activity.handler.sendEmptyMessage(3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Handles the order reply. "ok" maps to handler code 2. Otherwise the server message is stored in
     * toast before code 3 is sent, so the handler can show it.
     */
    private static class UsedPartsInquiryCallback implements Callback {
        final QuickOrderActivity activity;

        UsedPartsInquiryCallback(QuickOrderActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
        }

        public void onResponse(Response response) throws IOException {
            // The body is read outside the try, so an IOException here leaves onResponse through
            // its throws clause, unlike in the other callback.
            String htmlStr = response.body().string();

            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                Log.e("object", object instanceof JSONObject?JSONObjectInstrumentation.toString(object):object.toString());
                if(object.getString("message").equals("ok")) {
                    this.activity.handler.sendEmptyMessage(2);
                } else {
                    this.activity.toast = object.getString("message");
                    this.activity.handler.sendEmptyMessage(3);
                }
            } catch (JSONException e) {
                // Bad JSON or a missing message key is only logged, and the screen gets no message.
                e.printStackTrace();
            }
        }
    }
}
