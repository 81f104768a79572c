/*
 * Adds a shipping address for the current user. onCreate asks for the region tree with
 * RegionsCallback. The callback fills list1 with provinces, list2 with each province's cities and
 * list3 with each city's districts at matching indexes, then sends code 1 so the handler dismisses
 * the progress HUD; code 2 shows the server's text instead. choseRegion walks those three lists in
 * cascaded dialogs and writes the chosen names into region. upMessage posts the form together with
 * region to the user's address list and, on ok, ends with RESULT_OK.
 */
package com.synebex.chelingwang.extra.address;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.base.BaseApp;
import com.synebex.chelingwang.base.OkHttpClientManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//新增收货地址
public class AddressAddActivity extends AddressFormActivity {
    /**
     * 1: the region list (filled by RegionsCallback) is loaded; 2: the server's error text
     * is in toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Both codes close the HUD; code 2 also shows the text that RegionsCallback
                    // left in toast.
                    loading.dismiss();
                    break;
                case 2:
                    loading.dismiss();
                    Toast.makeText(AddressAddActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The region tree is requested as soon as the form exists; choseRegion can only offer what
        // RegionsCallback has added by then.
        getRegions(new RegionsCallback(this));
    }

    @Override
    boolean needsRegion() {
        return true;
    }

    @Override
    void upMessage() {
        // The HUD stays up until one of the two reply callbacks below closes it.
        loading.showWithStatus("请稍后");
        // The address goes to the current user's collection. Phone and token identify the user,
        // the text fields are trimmed, region gives province, city and district in that order, and
        // is_default is sent as true or false from the checkbox.
        OkHttpClientManager.postAsyn("https://api.carapp.example/users/" + user.getId() + "/addresses", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("message").equals("ok")) {
                        Toast.makeText(AddressAddActivity.this, "添加成功", Toast.LENGTH_LONG).show();
                        // RESULT_OK lets the screen that started this one for result know that an
                        // address was added, before this screen closes.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // On any other message the form stays open with the server's text shown,
                        // so the user can correct it and send again.
                        Toast.makeText(AddressAddActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("token", user.getToken()),
                new OkHttpClientManager.Param("name", et_name.getText().toString().trim()),
                new OkHttpClientManager.Param("mobile", et_phone.getText().toString().trim()),
                new OkHttpClientManager.Param("province", region[0]), new OkHttpClientManager.Param("city", region[1]),
                new OkHttpClientManager.Param("district", region[2]),
                new OkHttpClientManager.Param("address", et_address.getText().toString().trim()),
                new OkHttpClientManager.Param("is_default", String.valueOf(cb_default.isChecked())));
    }

    /**
     * Asks for the province, then the city, then the district (taken without asking when the city
     * has only one, as the municipalities' " "), puts them in region and shows them in tv_area.
     * Used by the address screens and the seller qualification.
     */
    public static void choseRegion(final Context context, final List<String> list1, final List<ArrayList<String>> list2,
                                   final List<ArrayList<List<String>>> list3, final String[] region, final TextView tv_area) {
        // list1, list2 and list3 share indexes: province i has its cities at list2.get(i), and
        // city j's districts are at list3.get(i).get(j), so the nested listeners only carry i and
        // j forward.
        new AlertDialog.Builder(context).setTitle("选择省份").setItems(list1.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int i) {
                new AlertDialog.Builder(context).setTitle("选择城市").setItems(list2.get(i).toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int j) {
                        final List<String> districts = list3.get(i).get(j);
                        // region is written only here, after the last choice, so dismissing an
                        // earlier dialog leaves the previous selection in region and tv_area
                        // untouched.
                        DialogInterface.OnClickListener chosen = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int k) {
                                region[0] = list1.get(i);
                                region[1] = list2.get(i).get(j);
                                region[2] = districts.get(k);
                                tv_area.setText(region[0] + " " + region[1] + " " + region[2]);
                            }
                        };
                        // A one-item district list is taken at once without a dialog. For example,
                        // province P with city C and the single blank district gives region {P, C,
                        // " "}, and tv_area shows P, C and the blank joined by spaces.
                        if (districts.size() == 1) {
                            // dialog here is the city dialog; chosen uses only the index it is
                            // given.
                            chosen.onClick(dialog, 0);
                        } else {
                            new AlertDialog.Builder(context).setTitle("选择区县").setItems(districts.toArray(new String[0]), chosen).show();
                        }
                    }
                }).show();
            }
        }).show();
    }

    private static class RegionsCallback implements Callback {
        final AddressAddActivity activity;

        RegionsCallback(AddressAddActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
        }

        public void onResponse(Response response) throws IOException {
            String htmlStr = response.body().string();
            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                // Only an ok reply is parsed; anything else goes to the toast branch below.
                if (object.getString("message").equals("ok")) {
                    JSONArray jsonArray = object.getJSONArray("data");
                    int i = 0;
                    while (i < jsonArray.length()) {
                        String province = jsonArray.getJSONObject(i).getString("province");
                        activity.list1.add(province);
                        int j;
                        // BaseApp picks the reply shape for this province; the other branch reads
                        // cities as objects that carry a city name and a districts array.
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
                                // Districts are copied in reply order, which is the order the
                                // district dialog lists them.
                                for (int k = 0; k < jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").length(); k++) {
                                    list.add(jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").getString(k));
                                }
                                stringArrayList.add(list);
                                j++;
                            }
                            // In both branches each province adds exactly one entry to list1,
                            // list2 and list3, which keeps the three lists index-aligned for
                            // choseRegion.
                            activity.list3.add(stringArrayList);
                            activity.list2.add(cityBeanList);
                        }
                        i++;
                    }
                    // Code 1 is sent only after the loop has added every province.
                    activity.handler.sendEmptyMessage(1);
                    // The return keeps the success path from falling into the error branch below.
                    return;
                }
                // toast is set before code 2 is sent, so the handler finds the server's text in
                // it.
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
