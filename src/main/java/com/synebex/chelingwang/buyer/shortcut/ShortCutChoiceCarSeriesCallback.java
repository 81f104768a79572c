/*
 * Parses the response's data object, whose keys each hold an array of models, into CarBeans named
 * from the factory, the key and the model name. Message 1 follows a parsed "ok" response. Message
 * 3 follows a network failure or any other message, with the activity's toast set first. The
 * activity's factoriesBean and pcarBean are read during parsing, so they must be set before the
 * request completes.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.seller.bean.CarBean;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills activity.models with the models of the chosen series and reports to the activity's handler.
 */
class ShortCutChoiceCarSeriesCallback implements Callback {

    final ShortCutChoiceCarSeriesActivity activity;

    ShortCutChoiceCarSeriesCallback(ShortCutChoiceCarSeriesActivity activity) {
        this.activity = activity;

    }

    @Override
    public void onFailure(Request request, IOException e) {
        activity.toast = "您的网络有问题";
        activity.handler.sendEmptyMessage(3);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // The body can be read only once, so it is kept in a string before parsing.
        String string = response.body().string();
        try {
            JSONObject object = new JSONObject(string);
            Log.e("object", object.toString());
            String message = object.getString("message");
            if (message.equals("ok")) {
                JSONObject jsonObject = object.getJSONObject("data");
                // An empty data object posts message 2 and then, with no keys to loop over, still
                // reaches message 1.
                if (jsonObject.length() == 0) {
                    activity.handler.sendEmptyMessage(2);
                }
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    jsonObject.getString(key);
                    JSONArray array = jsonObject.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonobject = array.getJSONObject(i);
                        CarBean carBean = new CarBean();
                        // Only the first model of each key gets the sort letters, so the key
                        // labels that one row alone.
                        if (i == 0) {
                            carBean.setSortLetters(key);
                        }
                        // For example, factory "F", key "K" and model "M" give "F  K款M", with two
                        // spaces after the factory name.
                        String carName = activity.factoriesBean.getName() + "  " + key + "款"
                                + jsonobject.getString("name");
                        carBean.setName(carName);
                        carBean.setId(jsonobject.getString("id"));
                        // Every model reuses the logo of the brand passed to the activity.
                        carBean.setLogo(activity.pcarBean.getLogo());
                        activity.models.add(carBean);
                    }
                }

                activity.handler.sendEmptyMessage(1);
            } else {
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
