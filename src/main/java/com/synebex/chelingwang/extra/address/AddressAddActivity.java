package com.synebex.chelingwang.extra.address;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

//新增收货地址
public class AddressAddActivity extends BaseActivity {
    private ImageView iv_return;
    private EditText et_name;
    private EditText et_phone;
    private TextView tv_area;
    private EditText et_address;
    private CheckBox cb_default;
    private TextView tv_save;
    private User user;
    SVProgressHUD loading;
    /**
     * The region list, filled by AddressAddActivity$6: provinces, the cities of each province,
     * the districts of each city.
     */
    List<String> list1 = new ArrayList<>();
    List<ArrayList<String>> list2 = new ArrayList<>();
    List<ArrayList<List<String>>> list3 = new ArrayList<>();
    /**
     * The chosen province, city and district.
     */
    String[] region = new String[3];
    String toast;
    /**
     * 1: the region list is loaded; 2: the server's error text is in toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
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
        setContentView(R.layout.activity_address_add);
        user = FinalDb.create(getApplicationContext()).findAll(User.class).get(0);
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
        cb_default = (CheckBox) findViewById(R.id.cb_default);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choseRegion(AddressAddActivity.this, list1, list2, list3, region, tv_area);
            }
        });
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_name.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressAddActivity.this, "收货人不能为空", Toast.LENGTH_LONG).show();
                } else if (et_phone.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressAddActivity.this, "联系电话不能为空", Toast.LENGTH_LONG).show();
                } else if (region[0] == null) {
                    Toast.makeText(AddressAddActivity.this, "请选择所在地区", Toast.LENGTH_LONG).show();
                } else if (et_address.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressAddActivity.this, "详细地址不能为空", Toast.LENGTH_LONG).show();
                } else {
                    upMessage();
                }
            }
        });
        getRegions();
    }

    private void getRegions() {
        loading.showWithStatus("请稍后");
        OkHttpClientManager.enqueue(new Request.Builder().url("https://api.carapp.example/regions").build(), new AddressAddActivity$6(this));
    }

    private void upMessage() {
        loading.showWithStatus("请稍后");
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
                        setResult(RESULT_OK);
                        finish();
                    } else {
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
        new AlertDialog.Builder(context).setTitle("选择省份").setItems(list1.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int i) {
                new AlertDialog.Builder(context).setTitle("选择城市").setItems(list2.get(i).toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int j) {
                        final List<String> districts = list3.get(i).get(j);
                        DialogInterface.OnClickListener chosen = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int k) {
                                region[0] = list1.get(i);
                                region[1] = list2.get(i).get(j);
                                region[2] = districts.get(k);
                                tv_area.setText(region[0] + " " + region[1] + " " + region[2]);
                            }
                        };
                        if (districts.size() == 1) {
                            chosen.onClick(dialog, 0);
                        } else {
                            new AlertDialog.Builder(context).setTitle("选择区县").setItems(districts.toArray(new String[0]), chosen).show();
                        }
                    }
                }).show();
            }
        }).show();
    }
}
