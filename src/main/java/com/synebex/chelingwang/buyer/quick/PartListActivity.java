/*
 * Looks up catalogue parts by the keyword passed in the intent, lists each by name and picture,
 * and returns the tapped part to the caller as the "part" extra with RESULT_OK. onCreate sets up
 * the list, shows the progress HUD and queues a GET request with the keyword as a query parameter.
 * PartsCallback parses the reply off the main thread and posts to handler. The handler dismisses
 * the HUD and then either swaps in the new list (code 1) or shows the server's message (code 4).
 * The adapter reads plist on every call, so replacing the list and notifying the adapter is all an
 * update needs.
 */
package com.synebex.chelingwang.buyer.quick;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.GsonInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.bean.Part;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The catalogue parts matching "keyword"; tapping one hands it back as "part". */
public class PartListActivity extends BaseActivity {
    /**
     * Starts empty, so the list shows no rows until the first reply arrives; handler code 1
     * replaces it with a new list rather than changing it in place.
     */
    List<Part> plist = new ArrayList<Part>();
    /**
     * Error text from the server, written by PartsCallback just before it sends code 4 so that the
     * handler finds it already set.
     */
    String toast;
    private SVProgressHUD loading;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_list);
        String keyword = getIntent().getStringExtra("keyword");
        loading = new SVProgressHUD(this);
        ((TextView) findViewById(R.id.tv_title)).setText(keyword);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv_part = (ListView) findViewById(R.id.lv_part);
        // The adapter reads the plist field on each call instead of holding its own reference, so
        // reassigning plist in the handler shows up after notifyDataSetChanged.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return plist.size();
            }

            @Override
            public Object getItem(int position) {
                return plist.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a fresh row on each call. The count and class fields of the row layout
                // are hidden because this list shows only the name and the picture; the picture is
                // loaded from a fixed base address plus the part's picture path.
                View view = LayoutInflater.from(PartListActivity.this).inflate(R.layout.part_list_item, null);
                ((TextView) view.findViewById(R.id.tv_partname)).setText(plist.get(position).getPart_name());
                view.findViewById(R.id.tv_num).setVisibility(View.GONE);
                view.findViewById(R.id.tv_class).setVisibility(View.GONE);
                ((SimpleDraweeView) view.findViewById(R.id.iv_logo)).setImageURI(
                        Uri.parse("https://ssl.part.picture.example/" + plist.get(position).getPicture()));
                return view;
            }
        };
        lv_part.setAdapter(adapter);
        lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The Part itself travels in the result Intent, so this putExtra overload needs it
                // to be Serializable or Parcelable.
                data.putExtra("part", plist.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        loading.showWithStatus("请稍后");
        // addQueryParameter percent-encodes the keyword, so spaces or Chinese text reach the
        // server intact.
        HttpUrl url = HttpUrl.parse("https://api.partsapp.example/parts").newBuilder()
                .addQueryParameter("keyword", keyword).build();
        OkHttpClientManager.enqueue(new Request.Builder().url(url).build(), new PartsCallback(this));
    }

    /**
     * Created on the main thread together with the activity, so every message runs there and may
     * touch views; the HUD is dismissed for any message, before the switch.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    plist = (List<Part>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    Toast.makeText(PartListActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private static class PartsCallback implements Callback {
        final PartListActivity activity;

        PartsCallback(PartListActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
        }

        public void onResponse(Response response) throws IOException {
            // The whole body is read into one string; OkHttp lets a response body be consumed only
            // once.
            String htmlStr = response.body().string();

            try {
                // Parsing goes through the monitoring wrapper; text that is not a JSON object
                // throws JSONException, which the catch below only prints.
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                Log.e("object", object instanceof JSONObject?JSONObjectInstrumentation.toString(object):object.toString());
                // Only the text ok in message counts as success; any other value takes the error
                // branch, and a missing message key throws.
                if(object.getString("message").equals("ok")) {
                    JSONArray parts = object.getJSONArray("data");
                    // Each reply builds a fresh list, which replaces plist rather than being appended to
                    // it. An empty data array still sends code 1, with an empty list.
                    List<Part> list = new ArrayList<Part>();

                    for(int i = 0; i < parts.length(); ++i) {
                        Part part = new Part();
                        // Each array element is turned back into JSON text and handed to Gson; the
                        // instanceof test is true for this freshly made Gson, so the wrapped
                        // fromJson is the one called.
                        Gson gson = new Gson();
                        JSONObject element = parts.getJSONObject(i);
                        String jsonstring = element instanceof JSONObject?JSONObjectInstrumentation.toString(element):element.toString();
                        // PartType subclasses TypeToken<Part>, so getType yields Part as the type
                        // Gson builds.
                        Type type = (new PartType(this)).getType();
                        part = (Part) (gson instanceof Gson?GsonInstrumentation.fromJson(gson, jsonstring, type):gson.fromJson(jsonstring, type));
                        list.add(part);
                    }

                    // Code 1 carries the whole list; its handler puts it into plist on the main thread,
                    // just before notifying the adapter, so plist never changes on this worker thread.
                    this.activity.handler.obtainMessage(1, list).sendToTarget();
                } else {
                    this.activity.toast = object.getString("message");
                    this.activity.handler.sendEmptyMessage(4);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Subclassing TypeToken fixes the generic argument in the class itself, so it survives
         * erasure and can be read back through getType.
         */
        private static class PartType extends TypeToken<Part> {
            final PartsCallback callback;

            PartType(PartsCallback callback) {
                this.callback = callback;
            }
        }
    }
}
