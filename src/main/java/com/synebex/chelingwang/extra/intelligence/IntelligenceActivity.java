/*
 * First step of seller certification: collects company name, phone, region, detailed address and
 * notes. onCreate starts two requests at once, the seller info that prefills the form and shows
 * its status, and the region list that RegionsCallback turns into list1, list2 and list3 for the
 * picker from AddressAddActivity. Next checks the fields and sends them with the SellerBean to
 * IntelligenceNextActivity with request code 1, and a RESULT_OK answer closes this screen too.
 * Server errors from the region request reach the screen through handler as message 3.
 */
package com.synebex.chelingwang.extra.intelligence;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.address.AddressAddActivity;
import com.synebex.chelingwang.seller.bean.SellerBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//智能认证(一)：公司信息，再到 IntelligenceNextActivity 上传证件照
public class IntelligenceActivity extends BaseActivity {
    private ImageView iv_return;
    private TextView tv_toast;
    private EditText et_companyName;
    private EditText et_phone;
    private TextView tv_area;
    private EditText et_address;
    private EditText et_notes;
    private TextView tv_next;
    private User user;
    /**
     * Null until the seller info arrives; Next refuses to go on while it is null, which also holds
     * if that request failed.
     */
    private SellerBean sellerBean;
    private SVProgressHUD loading;
    /**
     * The region list, filled by RegionsCallback.
     */
    List<String> list1 = new ArrayList<>();
    List<ArrayList<String>> list2 = new ArrayList<>();
    List<ArrayList<List<String>>> list3 = new ArrayList<>();
    /**
     * Index 0 province, 1 city, 2 district; set either by the prefill from the seller info or
     * through the picker.
     */
    String[] region = new String[3];
    String toast;
    /**
     * 1: the region list is loaded; 3: the server's error text is in toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 3:
                    Toast.makeText(IntelligenceActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligence);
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
        tv_toast = (TextView) findViewById(R.id.tv_toast);
        et_companyName = (EditText) findViewById(R.id.et_companyName);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
        et_notes = (EditText) findViewById(R.id.et_notes);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets these very lists and region array, so the region check at Next
                // reads this same array.
                AddressAddActivity.choseRegion(IntelligenceActivity.this, list1, list2, list3, region, tv_area);
            }
        });
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked first, so while the seller info is still loading, or after it failed,
                // Next only shows a toast.
                if (sellerBean == null) {
                    Toast.makeText(IntelligenceActivity.this, "请稍后", Toast.LENGTH_LONG).show();
                } else if (et_companyName.getText().toString().trim().equals("")) {
                    Toast.makeText(IntelligenceActivity.this, "公司名称不能为空", Toast.LENGTH_LONG).show();
                } else if (et_phone.getText().toString().trim().equals("")) {
                    Toast.makeText(IntelligenceActivity.this, "联系电话不能为空", Toast.LENGTH_LONG).show();
                } else if (region[0] == null) {
                    Toast.makeText(IntelligenceActivity.this, "请选择所在地区", Toast.LENGTH_LONG).show();
                } else if (et_address.getText().toString().trim().equals("")) {
                    Toast.makeText(IntelligenceActivity.this, "详细地址不能为空", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(IntelligenceActivity.this, IntelligenceNextActivity.class);
                    // Values are trimmed as in the checks, so what passed them is what goes on;
                    // notes are never checked and may be empty.
                    intent.putExtra("companyName", et_companyName.getText().toString().trim());
                    intent.putExtra("phone", et_phone.getText().toString().trim());
                    intent.putExtra("province", region[0]);
                    intent.putExtra("city", region[1]);
                    intent.putExtra("district", region[2]);
                    intent.putExtra("address", et_address.getText().toString().trim());
                    intent.putExtra("auth_notes", et_notes.getText().toString().trim());
                    intent.putExtra("sellerBean", sellerBean);
                    // Request code 1 is what onActivityResult matches to close this screen.
                    startActivityForResult(intent, 1);
                }
            }
        });
        // Both requests are in flight together and may answer in any order; the prefill writes
        // region directly and does not need the region lists.
        getMessage();
        OkHttpClientManager.enqueue(new Request.Builder().url("https://api.example/regions").build(), new RegionsCallback(this));
    }

    /**
     * The seller's current qualification: its status is shown, and what was sent before fills
     * the form.
     */
    private void getMessage() {
        loading.showWithStatus("请稍后");
        // phone and token go as parameters through getAsyn.
        OkHttpClientManager.getAsyn("https://api.example/seller/info?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so every reply hides the spinner, even one that fails
                // to parse.
                loading.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("message").equals("ok")) {
                        // Set before anything else in the reply is used, so Next is unblocked as
                        // soon as this parse succeeds.
                        sellerBean = new Gson().fromJson(jsonObject.getJSONObject("data").toString(), SellerBean.class);
                        // The status text is shown whether or not there is earlier data to
                        // prefill.
                        tv_toast.setText(sellerBean.getStatus_text());
                        // Prefill only when a company name exists; e.g. a seller who never
                        // submitted gets the status text but an empty form and no region.
                        if (sellerBean.getCompany_name() != null) {
                            et_companyName.setText(sellerBean.getCompany_name());
                            et_phone.setText(sellerBean.getCompany_phone());
                            region[0] = sellerBean.getProvince();
                            region[1] = sellerBean.getCity();
                            region[2] = sellerBean.getDistrict();
                            // Shows the prefilled region as province, city and district joined by
                            // single spaces.
                            tv_area.setText(region[0] + " " + region[1] + " " + region[2]);
                            et_address.setText(sellerBean.getAddress());
                            et_notes.setText(sellerBean.getAuth_notes());
                        }
                    } else {
                        // A reply other than "ok" shows the server's message and leaves sellerBean
                        // null, so Next stays blocked.
                        Toast.makeText(IntelligenceActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * IntelligenceNextActivity answers RESULT_OK once everything is sent: both steps close.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as going back from the next step, keeps this screen open with its
        // fields.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Fills list1, list2 and list3 in step: each province appends exactly one entry to each list, so
     * index i names the same province in all three.
     */
    private static class RegionsCallback implements Callback {
        /**
         * Static nested class with an explicit activity reference, used to append to its lists and
         * post to its handler.
         */
        final IntelligenceActivity activity;

        RegionsCallback(IntelligenceActivity activity) {
            this.activity = activity;
        }

        /**
         * A network failure leaves all three lists empty and shows nothing.
         */
        public void onFailure(Request request, IOException e) {

        }

        /**
         * A failure reading the body is not caught here and leaves onResponse as IOException.
         */
        public void onResponse(Response response) throws IOException {
            String htmlStr = response.body().string();
            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                String message = object.getString("message");
                if (message.equals("ok")) {
                    JSONArray data = object.getJSONArray("data");
                    for(int i = 0 ;i < data.length();i++) {
                        String  province = data.getJSONObject(i).getString("province");
                        // The province name goes into list1 before its cities are read.
                        activity.list1.add(province);
                        // Here "cities" holds plain strings, and each city gets a one-item list
                        // holding a single space, so list3 keeps the same shape as list2.
                        if(BaseApp.getInstance().isDifferentProvince(province)) {
                            // E.g. cities ["A","B"] give the list2 entry ["A","B"] and the list3
                            // entry [[" "],[" "]].
                            ArrayList<String> cityBeanList =new ArrayList<>();
                            ArrayList<List<String>> stringArrayList = new ArrayList<>();
                            for(int j = 0 ;j < data.getJSONObject(i).getJSONArray("cities").length();j++) {
                                List<String> list = new ArrayList<>();
                                cityBeanList.add(data.getJSONObject(i).getJSONArray("cities").getString(j));
                                list.add(" ");
                                stringArrayList.add(list);
                            }
                            activity.list2.add(cityBeanList);
                            activity.list3.add(stringArrayList);
                        }else {
                            // Here "cities" holds objects with a "city" name and a "districts"
                            // string array; e.g. two cities with districts [d1,d2] and [d3] give
                            // the list2 entry [c1,c2] and the list3 entry [[d1,d2],[d3]].
                            ArrayList<String> cityBeanList =new ArrayList<>();
                            ArrayList<List<String>> stringArrayList = new ArrayList<>();
                            for(int j = 0 ;j < data.getJSONObject(i).getJSONArray("cities").length();j++) {
                                cityBeanList.add(data.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("city"));
                                List<String> list = new ArrayList<>();
                                // The city's district names are copied in server order; a city
                                // with an empty "districts" array gets an empty list.
                                for(int k = 0; k<data.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").length(); k++) {
                                    list.add(data.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").getString(k));
                                }
                                stringArrayList.add(list);
                            }
                            activity.list3.add(stringArrayList);
                            activity.list2.add(cityBeanList);
                        }
                    }
                    // Sent only after every province is appended. A JSONException partway leaves the
                    // lists partly filled and sends no message.
                    activity.handler.sendEmptyMessage(1);
                } else {
                    // The server text is stored before message 3 is sent, so it is already set when
                    // the handler runs.
                    activity.toast=object.getString("message");
                    // Message 3 makes the handler show the stored text as a toast on its own
                    // thread.
                    activity.handler.sendEmptyMessage(3);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

    }
}
