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
 * Builds the province, city and district lists for the edit screen.
 */
class AddressEditActivity$7 implements Callback {
    final AddressEditActivity this$0;

    AddressEditActivity$7(AddressEditActivity this$0) {
        this.this$0 = this$0;
    }

    public void onFailure(Request request, IOException e) {
    }

    public void onResponse(Response response) throws IOException {
        // The body is read outside the try, so an IOException leaves onResponse unhandled here.
        String htmlStr = response.body().string();
        try {
            JSONObject object = JSONObjectInstrumentation.init(htmlStr);
            if (object.getString("message").equals("ok")) {
                JSONArray jsonArray = object.getJSONArray("data");
                int i = 0;
                while (i < jsonArray.length()) {
                    String province = jsonArray.getJSONObject(i).getString("province");
                    // The three lists grow in step, one entry per province, and the picker relies
                    // on matching indexes.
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
                        // Cities here carry a name plus their own "districts" array, and each
                        // array becomes one list in list3.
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
                        // The add order differs from the other branch, but both lists still gain
                        // one entry.
                        this.this$0.list3.add(stringArrayList);
                        this.this$0.list2.add(cityBeanList);
                    }
                    i++;
                }
                // Sent only after every province parses. A JSONException midway leaves partial
                // lists and sends no message.
                this.this$0.handler.sendEmptyMessage(1);
                return;
            }
            // On this screen the error path uses message 3, not 2.
            this.this$0.toast = object.getString("message");
            this.this$0.handler.sendEmptyMessage(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
