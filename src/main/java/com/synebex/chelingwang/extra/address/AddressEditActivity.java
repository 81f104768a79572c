package com.synebex.chelingwang.extra.address;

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
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;
import com.synebex.chelingwang.extra.bean.Address;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

//编辑收货地址，started by AddressListActivity with the Address in extra "address"
public class AddressEditActivity extends BaseActivity {
    private ImageView iv_return;
    private EditText et_name;
    private EditText et_phone;
    private TextView tv_area;
    private EditText et_address;
    private CheckBox cb_default;
    private TextView tv_save;
    private User user;
    private Address address;
    SVProgressHUD loading;
    /**
     * The region list, filled by AddressEditActivity$7.
     */
    List<String> list1 = new ArrayList<>();
    List<ArrayList<String>> list2 = new ArrayList<>();
    List<ArrayList<List<String>>> list3 = new ArrayList<>();
    String[] region = new String[3];
    String toast;
    /**
     * 1: the region list is loaded; 2: the address is saved; 3: the server's error text is in
     * toast.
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
                    Toast.makeText(AddressEditActivity.this, "保存成功", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 3:
                    loading.dismiss();
                    Toast.makeText(AddressEditActivity.this, toast, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_add);
        user = FinalDb.create(getApplicationContext()).findAll(User.class).get(0);
        address = (Address) getIntent().getSerializableExtra("address");
        loading = new SVProgressHUD(this);
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText("编辑收货地址");
        et_name = (EditText) findViewById(R.id.et_name);
        et_name.setText(address.getName());
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_phone.setText(address.getMobile());
        et_address = (EditText) findViewById(R.id.et_address);
        et_address.setText(address.getAddress());
        cb_default = (CheckBox) findViewById(R.id.cb_default);
        cb_default.setChecked("true".equals(address.getIs_default()));
        region[0] = address.getProvince();
        region[1] = address.getCity();
        region[2] = address.getDistrict();
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_area.setText(region[0] + " " + region[1] + " " + region[2]);
        tv_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressAddActivity.choseRegion(AddressEditActivity.this, list1, list2, list3, region, tv_area);
            }
        });
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_name.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressEditActivity.this, "收货人不能为空", Toast.LENGTH_LONG).show();
                } else if (et_phone.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressEditActivity.this, "联系电话不能为空", Toast.LENGTH_LONG).show();
                } else if (et_address.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressEditActivity.this, "详细地址不能为空", Toast.LENGTH_LONG).show();
                } else {
                    upMessage();
                }
            }
        });
        loading.showWithStatus("请稍后");
        OkHttpClientManager.enqueue(new Request.Builder().url("https://api.carapp.example/regions").build(), new AddressEditActivity$7(this));
    }

    private void upMessage() {
        loading.showWithStatus("请稍后");
        FormEncodingBuilder form = new FormEncodingBuilder()
                .add("phone", user.getPhone_full()).add("token", user.getToken())
                .add("name", et_name.getText().toString().trim())
                .add("mobile", et_phone.getText().toString().trim())
                .add("province", region[0]).add("city", region[1]).add("district", region[2])
                .add("address", et_address.getText().toString().trim())
                .add("is_default", String.valueOf(cb_default.isChecked()));
        Request request = new Request.Builder().url("https://api.carapp.example/users/" + user.getId() + "/addresses/" + address.getId())
                .put(form.build()).build();
        OkHttpClientManager.enqueue(request, new AddressEditActivity$6(this));
    }
}
