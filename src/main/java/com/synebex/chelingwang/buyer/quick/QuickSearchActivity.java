/*
 * Search screen for parts. A typed keyword or a tapped hot term is passed as "keyword" to
 * PartListActivity, which is started for a result. A RESULT_OK reply is handed straight back to
 * this screen's caller with its data, and the screen closes. Hot terms load in the background on
 * creation: HotTermsCallback appends them to hotList and posts code 3 to handler, which refreshes
 * the grid; a refusal stores the server message in toast and posts code 4. hotList and toast are
 * the state that the callback and the handler share.
 */
package com.synebex.chelingwang.buyer.quick;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a part by a typed word or one of the hot search terms; PartListActivity lists the matches
 * and the chosen part is handed back to the caller as "part".
 */
public class QuickSearchActivity extends BaseActivity {
    /**
     * Backing list of the hot-term grid, shared by reference with adapter, so grid position i is
     * hotList.get(i); only the callback adds to it.
     */
    List<String> hotList = new ArrayList<String>();
    /**
     * Written by the callback before it posts code 4, and read by the handler when that message
     * runs.
     */
    String toast;
    private EditText et_search;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_search);
        et_search = (EditText) findViewById(R.id.et_search);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, but an empty field still starts a search with an empty
                // keyword.
                search(et_search.getText().toString().trim());
            }
        });
        GridView gv_hot = (GridView) findViewById(R.id.gv_hot);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hotList);
        gv_hot.setAdapter(adapter);
        gv_hot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                search(hotList.get(position));
            }
        });
        // Queued once per creation. Until a reply arrives the grid is empty, and a failed request
        // leaves it empty because onFailure does nothing.
        OkHttpClientManager.enqueue(new Request.Builder().url("https://api.partsapp.example/parts/hot").build(),
                new HotTermsCallback(this));
    }

    private void search(String keyword) {
        Intent intent = new Intent(this, PartListActivity.class);
        intent.putExtra("keyword", keyword);
        // The request code is fixed at 1, and onActivityResult does not check it.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is forwarded; a cancelled list screen leaves this screen open for another
        // search.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Built during construction on the main thread, so messages posted from the network callback
     * are handled where the views may be changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 3:
                    // The callback changed hotList, and the grid shows the new terms only after
                    // this call.
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    Toast.makeText(QuickSearchActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Loads hot search terms into hotList and then sends handler code 3. Server errors go to toast
     * with code 4.
     */
    private static class HotTermsCallback implements Callback {
        /**
         * The screen whose hotList, toast and handler the callback writes to.
         */
        final QuickSearchActivity activity;

        HotTermsCallback(QuickSearchActivity activity) {
            this.activity = activity;
        }

        public void onFailure(Request request, IOException e) {
        }

        public void onResponse(Response response) throws IOException {
            // The body is read once as a string, because an OkHttp response body can be consumed
            // only one time.
            String htmlStr = response.body().string();

            try {
                JSONObject object = JSONObjectInstrumentation.init(htmlStr);
                Log.e("object", object instanceof JSONObject?JSONObjectInstrumentation.toString(object):object.toString());
                // Any message other than "ok" counts as a refusal. A missing message field throws
                // JSONException, which is only printed.
                if(object.getString("message").equals("ok")) {
                    JSONArray terms = object.getJSONArray("data");

                    // hotList is never cleared here, so each successful reply appends its terms to
                    // whatever is already there.
                    for(int i = 0; i < terms.length(); ++i) {
                        this.activity.hotList.add(terms.getString(i));
                    }

                    // Posted after the whole batch is appended, so one refresh covers all the new
                    // terms.
                    this.activity.handler.sendEmptyMessage(3);
                } else {
                    this.activity.toast = object.getString("message");
                    this.activity.handler.sendEmptyMessage(4);
                }
            } catch (JSONException e) {
                // Malformed JSON posts nothing, so no toast appears and the grid keeps its earlier
                // terms.
                e.printStackTrace();
            }

        }
    }
}
