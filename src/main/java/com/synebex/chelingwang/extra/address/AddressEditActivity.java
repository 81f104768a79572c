package com.synebex.chelingwang.extra.address;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.extra.bean.Address;

//编辑收货地址，started by AddressListActivity with the Address in extra "address"
public class AddressEditActivity extends AddressFormActivity {
    private Address address;
    /**
     * 1: the region list (filled by AddressEditActivity$7) is loaded; 2: the address is saved;
     * 3: the server's error text is in toast.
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
        address = (Address) getIntent().getSerializableExtra("address");
        ((TextView) findViewById(R.id.tv_title)).setText("编辑收货地址");
        et_name.setText(address.getName());
        et_phone.setText(address.getMobile());
        et_address.setText(address.getAddress());
        cb_default.setChecked("true".equals(address.getIs_default()));
        region[0] = address.getProvince();
        region[1] = address.getCity();
        region[2] = address.getDistrict();
        tv_area.setText(region[0] + " " + region[1] + " " + region[2]);
        getRegions(new AddressEditActivity$7(this));
    }

    @Override
    boolean needsRegion() {
        return false;
    }

    @Override
    void upMessage() {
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
