package com.synebex.chelingwang.extra.intelligence;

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
 * Fills list1, list2 and list3 in step: each province appends exactly one entry to each list, so
 * index i names the same province in all three.
 */
class IntelligenceActivity$7 implements Callback {
	final IntelligenceActivity this$0;
	
	IntelligenceActivity$7(IntelligenceActivity outer) {
		this.this$0 = outer;
	}
	
	public void onFailure(Request request, IOException e) {
		
	}
	
	public void onResponse(Response response) throws IOException {
		String htmlStr = response.body().string();
		try {
			JSONObject jj2 = JSONObjectInstrumentation.init(htmlStr);
			String message = jj2.getString("message");
			 if (message.equals("ok")) {
				 JSONArray data = jj2.getJSONArray("data");
				for(int i = 0 ;i < data.length();i++) {
					String  province = data.getJSONObject(i).getString("province");
					this.this$0.list1.add(province);
					// Here "cities" holds plain strings, and each city gets a one-item list
					// holding a single space, so list3 keeps the same shape as list2.
					if(BaseApp.getInstance().isDifferentProvince(province)) {
						 ArrayList<String> cityBeanList =new ArrayList<>();
						 ArrayList<List<String>> stringArrayList = new ArrayList<>();
						for(int j = 0 ;j < data.getJSONObject(i).getJSONArray("cities").length();j++) {
							List<String> list = new ArrayList<>();
							cityBeanList.add(data.getJSONObject(i).getJSONArray("cities").getString(j));
							String space = " ";
							list.add(space);
							stringArrayList.add(list);
						}
						this.this$0.list2.add(cityBeanList);
						this.this$0.list3.add(stringArrayList);
					}else {
						ArrayList<String> cityBeanList =new ArrayList<>();
						ArrayList<List<String>> stringArrayList = new ArrayList<>();
						for(int j = 0 ;j < data.getJSONObject(i).getJSONArray("cities").length();j++) {
							cityBeanList.add(data.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getString("city"));
							List<String> list = new ArrayList<>();
							for(int k = 0; k<data.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").length(); k++) {
								list.add(data.getJSONObject(i).getJSONArray("cities").getJSONObject(j).getJSONArray("districts").getString(k));
							}
							stringArrayList.add(list);
						}
						this.this$0.list3.add(stringArrayList);
						this.this$0.list2.add(cityBeanList);
					}
				}
				// Sent only after every province is appended. A JSONException partway leaves the
				// lists partly filled and sends no message.
				this.this$0.handler.sendEmptyMessage(1);
			} else {
				// The server text is stored before message 3 is sent, so it is already set when
				// the handler runs.
				this.this$0.toast=jj2.getString("message");
				this.this$0.handler.sendEmptyMessage(3);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
}
