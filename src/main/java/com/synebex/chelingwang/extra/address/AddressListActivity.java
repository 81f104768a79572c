/*
 * Shows the user's delivery addresses and lets one be made the default, edited or added. Each
 * onStart sends a GET with the user's id, phone and token; AddressesCallback unwraps the
 * "message"/"data" reply and posts to handler, which rebuilds addressList with Gson on the main
 * thread and refreshes AddressAdapter. Tapping a row PUTs default_address and closes the screen on
 * "ok"; the edit icon passes that row's Address to AddressEditActivity and the add button opens
 * AddressAddActivity. addressList, loading and toast are shared between the callbacks and the
 * handler.
 */
package com.synebex.chelingwang.extra.address;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.blueware.agent.android.instrumentation.JSONArrayInstrumentation;
import com.blueware.agent.android.instrumentation.JSONObjectInstrumentation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.bean.Address;

import java.io.IOException;
import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//收货地址列表：点一行设为默认地址，编辑，新增
public class AddressListActivity extends BaseActivity {
    private ImageView iv_return;
    private ListView lv_address;
    private TextView tv_add;
    private User user;
    /**
     * Replaced whole by handler message 2 rather than changed in place; the adapter reads this
     * field on every call, so it always draws the newest list.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private AddressAdapter adapter;
    SVProgressHUD loading;
    String toast;
    /**
     * 2: the list arrived as JSON text in obj; 3: the server's error text is in toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    loading.dismiss();
                    // Parses the JSON array text that AddressesCallback put in obj; an empty array
                    // "[]" gives an empty list and the ListView shows no rows.
                    addressList = new Gson().fromJson((String) msg.obj, new TypeToken<ArrayList<Address>>() {
                    }.getType());
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    loading.dismiss();
                    Toast.makeText(AddressListActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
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
        lv_address = (ListView) findViewById(R.id.lv_address);
        adapter = new AddressAdapter();
        lv_address.setAdapter(adapter);
        lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes addressList directly, the same list getView draws, so the
                // tapped row's Address is the one sent.
                setDefault(addressList.get(position));
            }
        });
        tv_add = (TextView) findViewById(R.id.tv_add);
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddressListActivity.this, AddressAddActivity.class));
            }
        });
    }

    /**
     * Reloads on every return, so added and edited addresses show.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getMessage();
    }

    private void getMessage() {
        loading.showWithStatus("请稍后");
        // The user id goes into the path while phone and token go in the query, joined in as plain
        // text.
        Request request = new Request.Builder().url("https://api.carapp.example/users/" + user.getId() + "/addresses?phone="
                + user.getPhone_full() + "&token=" + user.getToken()).build();
        // The callback gets this activity so it can reach handler, loading and toast.
        OkHttpClientManager.enqueue(request, new AddressesCallback(this));
    }

    /**
     * The chosen address becomes the default one, which orders are sent to; then the screen
     * closes and the order screen reloads it.
     */
    private void setDefault(Address address) {
        loading.showWithStatus("请稍后");
        // phone, token and the chosen address_id go as the PUT's parameters through putAsyn.
        OkHttpClientManager.putAsyn("https://api.carapp.example/users/" + user.getId() + "/default_address", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On network failure only the spinner goes; the list stays and no message is
                // shown.
                loading.dismiss();
            }

            @Override
            public void onResponse(String response) {
                loading.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    // A body without "message" throws JSONException, which is only logged after
                    // the spinner was already dismissed.
                    if (object.getString("message").equals("ok")) {
                        finish();
                    } else {
                        Toast.makeText(AddressListActivity.this, object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()), new OkHttpClientManager.Param("token", user.getToken()),
                new OkHttpClientManager.Param("address_id", address.getId()));
    }

    private class AddressAdapter extends BaseAdapter {
        public int getCount() {
            return addressList.size();
        }

        public Object getItem(int position) {
            return addressList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused; every text, the tag and the click listener are set again below, so
            // a recycled row never keeps another address's values.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.address_list_item, null);
            }
            final Address address = addressList.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(address.getName());
            ((TextView) convertView.findViewById(R.id.tv_phone)).setText(address.getMobile());
            ((TextView) convertView.findViewById(R.id.tv_address)).setText(address.getProvince() + " " + address.getCity() + " "
                    + address.getDistrict() + " " + address.getAddress());
            // Only the exact string "true" shows the default tag; null, "false" or any other text
            // hides it with GONE, freeing its space.
            convertView.findViewById(R.id.tv_default).setVisibility("true".equals(address.getIs_default()) ? View.VISIBLE : View.GONE);
            // A fresh listener per bind captures this row's final address, so a reused view opens
            // the address it now shows.
            convertView.findViewById(R.id.iv_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AddressListActivity.this, AddressEditActivity.class);
                    // Address is Serializable, so it travels whole in the intent extra.
                    intent.putExtra("address", address);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Static nested class holding the activity explicitly, so it can post to its handler and touch
     * its spinner.
     */
    private static class AddressesCallback implements Callback {
        final AddressListActivity activity;

        AddressesCallback(AddressListActivity activity) {
            this.activity = activity;
        }

        /**
         * A network failure only dismisses the spinner.
         */
        public void onFailure(Request request, IOException e) {
            activity.loading.dismiss();
        }

        public void onResponse(Response response) {
            try {
                // Reads the whole body as text; a read failure lands in the IOException catch
                // below.
                String ob = response.body().string();
                JSONObject object = JSONObjectInstrumentation.init(ob);
                if (object.getString("message").equals("ok")) {
                    // getJSONArray throws JSONException when "data" is missing or not an array, so
                    // no message is posted then.
                    JSONArray array = object.getJSONArray("data");
                    Message message = new Message();
                    message.what = 2;
                    // The handler gets the data array as JSON text in obj with what 2, so it has to
                    // parse it again.
                    message.obj = !(array instanceof JSONArray) ? array.toString() : JSONArrayInstrumentation.toString(array);
                    // return skips the error path below, so an "ok" reply sends message 2 alone,
                    // never also message 3.
                    activity.handler.sendMessage(message);
                    return;
                }
                // Any message other than "ok" is kept in toast for message 3. Read and parse errors
                // are only logged.
                activity.toast = object.getString("message");
                activity.handler.sendEmptyMessage(3);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }
}
