/*
 * Parses the area-list response into the activity's province and city lists, then tells the
 * activity's handler how it went. When the "message" field is "ok", every entry of "data" appends
 * one province and one city list, and message 1 is sent. Any other message text is stored in the
 * activity's toast field and message 3 is sent. A failed request or unparsable JSON sends no
 * message at all.
 */
package com.synebex.chelingwang.seller.opportunity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.base.BaseApp;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the area list response into the activity's provinces (province names) and cities (one list of
 * city names per province).
 */
class AreaChoiceListCallback implements Callback {

    final AreaChoiceListActivity activity;

    AreaChoiceListCallback(AreaChoiceListActivity activity) {
        this.activity = activity;
    }

    /**
     * Network failures are ignored, so the activity's handler gets no message and whatever it
     * shows for loading stays up.
     */
    @Override
    public void onFailure(Request request, IOException e) {
    }

    @Override
    public void onResponse(Response response) throws IOException {
        String htmlStr = response.body().string();
        try {
            JSONObject object = new JSONObject(htmlStr);

            // A response without a "message" field throws JSONException here, which the catch
            // below only prints.
            if (object.getString("message").equals("ok")) {


                JSONArray jsonArray = object.getJSONArray("data");


                for (int i = 0; i < jsonArray.length(); i++) {
                    String province = jsonArray.getJSONObject(i).getString("province");
                    // provinces and cities are appended together, so index i in both refers to the same
                    // province.
                    activity.provinces.add(province);
                    // The "cities" array comes in two shapes, and this check picks which one to
                    // read: when it is true, each entry is read directly as a string; otherwise,
                    // each entry is an object whose "city" field holds the name.
                    if (BaseApp.getInstance().isDifferentProvince(province)) {
                        ArrayList<String> cityBeanList = new ArrayList<>();
                        for (int j = 0; j < jsonArray.getJSONObject(i).getJSONArray("cities").length(); j++) {
                            ArrayList <String> cityList = new ArrayList<>();
                            cityBeanList.add(jsonArray.getJSONObject(i).getJSONArray("cities").getString(j));
                        }
                        activity.cities.add(cityBeanList);
                    }else {
                        ArrayList<String> cityBeanList  = new ArrayList<>();
                        for (int j = 0; j < jsonArray.getJSONObject(i).getJSONArray("cities").length(); j++) {
                            cityBeanList.add(jsonArray.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("city"));
                        }
                        activity.cities.add(cityBeanList);
                    }


                }

                // Sent only after every province has been appended. If a JSON error happens
                // partway through, this line is skipped, but the entries appended before the error
                // stay in the lists.
                activity.handler.sendEmptyMessage(1);
            } else {
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(3);
            }
        } catch (
                JSONException e)

        {
            e.printStackTrace();
        }


    }


}
