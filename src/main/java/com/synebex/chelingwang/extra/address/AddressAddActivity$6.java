package com.synebex.chelingwang.extra.address;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.base.BaseApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the activity's province, city and district lists from the region response, then signals
 * the handler.
 */
class AddressAddActivity$6 implements Callback {
    final AddressAddActivity this$0;

    AddressAddActivity$6(AddressAddActivity this$0) {
        this.this$0 = this$0;
    }

    public void onFailure(Request request, IOException e) {
    }

    public void onResponse(Response response) throws IOException {
        // The body is read outside the try, so a read failure propagates out of onResponse instead
        // of being logged.
        String htmlStr = response.body().string();
        try {
            JSONObject object = JSONObjectInstrumentation.init(htmlStr);
            if (object.getString("message").equals("ok")) {
                JSONArray jsonArray = object.getJSONArray("data");
                int i = 0;
                while (i < jsonArray.length()) {
                    String province = jsonArray.getJSONObject(i).getString("province");
                    // list1, list2 and list3 each get exactly one entry per province, so index i
                    // means the same province in all three.
                    this.this$0.list1.add(province);
                    int j;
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
                        this.this$0.list2.add(cityBeanList);
                        this.this$0.list3.add(stringArrayList);
                    } else {
                        // Here each city is an object with a "city" name and a "districts" array,
                        // and each city's districts become one list in list3.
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
                        // The adds run in a different order than in the branch above, but each
                        // list still gets one entry.
                        this.this$0.list3.add(stringArrayList);
                        this.this$0.list2.add(cityBeanList);
                    }
                    i++;
                }
                // Message 1 goes out only after the whole array parses. A JSONException partway
                // through leaves the lists partly filled and sends no message.
                this.this$0.handler.sendEmptyMessage(1);
                return;
            }
            // Any message other than "ok" is kept in toast for handler message 2.
            this.this$0.toast = object.getString("message");
            this.this$0.handler.sendEmptyMessage(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
