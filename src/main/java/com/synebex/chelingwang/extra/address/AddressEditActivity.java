/*
 * Edits a stored delivery address: onCreate takes the Address from the intent's "address" extra,
 * copies its name, mobile, street, default flag and province, city and district into the inherited
 * form, and asks the parent's getRegions to load the area lists through RegionsCallback. upMessage
 * sends the form as a PUT to that address's URL, with SaveCallback handling the reply. Both
 * callbacks run off the main thread, so they only write the toast field and post message 1, 2 or 3
 * to handler, which dismisses loading and shows the outcome on the main thread.
 */
package com.synebex.chelingwang.extra.address;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.extra.bean.Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//编辑收货地址，started by AddressListActivity with the Address in extra "address"
public class AddressEditActivity extends AddressFormActivity {
    /**
     * Required: onCreate calls its getters with no null check, so the screen can't start without
     * the "address" extra. Its id also picks the URL that upMessage saves to.
     */
    private Address address;
    /**
     * 1: the region list (filled by RegionsCallback) is loaded; 2: the address is saved;
     * 3: the server's error text is in toast.
     */
    Handler handler = new Handler() {
        // Created in a field initializer on the main thread, so handleMessage runs there. Every
        // case dismisses loading first, and case 3 expects toast to be set before the message is
        // sent.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    break;
                case 2:
                    loading.dismiss();
                    Toast.makeText(AddressEditActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                    // Only a successful save closes the screen; after message 3 the form stays
                    // open with the user's input.
                    finish();
                    break;
                case 3:
                    loading.dismiss();
                    Toast.makeText(AddressEditActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = (Address) getIntent().getSerializableExtra("address");
        ((TextView) findViewById(R.id.tv_title)).setText("编辑收货地址");
        et_name.setText(address.getName());
        et_phone.setText(address.getMobile());
        et_address.setText(address.getAddress());
        // Only the exact string "true" checks the box, while null, "1" or "TRUE" leave it
        // unchecked. Calling equals on the literal keeps a null value from throwing.
        cb_default.setChecked("true".equals(address.getIs_default()));
        region[0] = address.getProvince();
        region[1] = address.getCity();
        region[2] = address.getDistrict();
        // The area text joins the three parts with single spaces, e.g. 广东, 深圳 and 南山 give "广东 深圳
        // 南山".
        tv_area.setText(region[0] + " " + region[1] + " " + region[2]);
        getRegions(new RegionsCallback(this));
    }

    @Override
    boolean needsRegion() {
        return false;
    }

    @Override
    void upMessage() {
        loading.showWithStatus("请稍后");
        // Text fields are trimmed, and is_default goes as "true" or "false", the same strings
        // onCreate reads back.
        FormEncodingBuilder form = new FormEncodingBuilder()
                .add("phone", user.getPhone_full()).add("token", user.getToken())
                .add("name", et_name.getText().toString().trim())
                .add("mobile", et_phone.getText().toString().trim())
                .add("province", region[0]).add("city", region[1]).add("district", region[2])
                .add("address", et_address.getText().toString().trim())
                .add("is_default", String.valueOf(cb_default.isChecked()));
        // The path is users/{user id}/addresses/{address id}, e.g. user 7 and address 42 give
        // .../users/7/addresses/42.
        Request request = new Request.Builder().url("https://api.carapp.example/users/" + user.getId() + "/addresses/" + address.getId())
                .put(form.build()).build();
        // The call is asynchronous: the reply comes to SaveCallback on an OkHttp thread.
        OkHttpClientManager.enqueue(request, new SaveCallback(this));
    }

    private static class SaveCallback implements Callback {
        final AddressEditActivity activity;

        SaveCallback(AddressEditActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on an OkHttp thread, so a network failure goes to the handler's message 3.
         */
        public void onFailure(Request request, IOException e) {
            activity.toast = "您的网络有问题";
            activity.handler.sendEmptyMessage(3);
        }

        public void onResponse(Response response) {
            try {
                String ob = response.body().string();
                JSONObject object = JSONObjectInstrumentation.init(ob);
                // "ok" sends message 2. Otherwise the server text goes to toast with message 3. Read
                // or parse errors also end with message 3, with the network failure text.
                if (object.getString("message").equals("ok")) {
                    activity.handler.sendEmptyMessage(2);
                    return;
                }
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(3);
            } catch (JSONException e) {
                e.printStackTrace();
                activity.toast = "您的网络有问题";
                activity.handler.sendEmptyMessage(3);
            } catch (IOException e2) {
                e2.printStackTrace();
                activity.toast = "您的网络有问题";
                activity.handler.sendEmptyMessage(3);
            }
        }
    }

    /**
     * Fills three lists kept index-aligned: list1.get(i) is a province, list2.get(i) holds its
     * city names, and list3.get(i).get(j) holds the districts of city j of that province.
     */
    private static class RegionsCallback implements Callback {
        final AddressEditActivity activity;

        RegionsCallback(AddressEditActivity activity) {
            this.activity = activity;
        }

        /**
         * A failed request sends no message, so neither 1 nor 3 reaches the handler.
         */
        public void onFailure(Request request, IOException e) {
        }

        /**
         * Only JSONException is caught. A body read error leaves through the throws clause, and
         * neither path posts a message.
         */
        public void onResponse(Response response) throws IOException {
            String htmlStr = response.body().string();
            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                if (object.getString("message").equals("ok")) {
                    JSONArray jsonArray = object.getJSONArray("data");
                    int i = 0;
                    while (i < jsonArray.length()) {
                        String province = jsonArray.getJSONObject(i).getString("province");
                        activity.list1.add(province);
                        int j;
                        // The JSON comes in two shapes. For these provinces "cities" is an array
                        // of names, e.g. ["A","B"] gives list2 [A, B] and list3 [[" "], [" "]];
                        // otherwise each city is an object with "city" and a "districts" array.
                        if (BaseApp.getInstance().isDifferentProvince(province)) {
                            // cities are plain names here, each gets a single blank district
                            ArrayList<String> cityBeanList = new ArrayList();
                            ArrayList<List<String>> stringArrayList = new ArrayList();
                            j = 0;
                            while (j < jsonArray.getJSONObject(i).getJSONArray("cities").length()) {
                                List<String> list = new ArrayList();
                                cityBeanList.add(jsonArray.getJSONObject(i).getJSONArray("cities").getString(j));
                                list.add(" ");
                                stringArrayList.add(list);
                                j++;
                            }
                            activity.list2.add(cityBeanList);
                            activity.list3.add(stringArrayList);
                        } else {
                            ArrayList<String> cityBeanList = new ArrayList();
                            ArrayList<List<String>> stringArrayList = new ArrayList();
                            j = 0;
                            while (j < jsonArray.getJSONObject(i).getJSONArray("cities").length()) {
                                cityBeanList.add(jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("city"));
                                List<String> list = new ArrayList();
                                for (int k = 0; k < jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").length(); k++) {
                                    list.add(jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").getString(k));
                                }
                                stringArrayList.add(list);
                                j++;
                            }
                            // These are appended in the opposite order from the other branch, but
                            // each list still gets one entry per province, so the indices stay
                            // matched.
                            activity.list3.add(stringArrayList);
                            activity.list2.add(cityBeanList);
                        }
                        i++;
                    }
                    // Sent only after every province is appended, so the lists are complete when
                    // loading is dismissed.
                    activity.handler.sendEmptyMessage(1);
                    return;
                }
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
