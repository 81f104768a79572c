/*
 * Builds the shared address screen: onCreate loads the first stored User, binds the form views and
 * wires the back arrow to finish, the area field to the region picker and Save to a chain of
 * checks that ends in the subclass's upMessage. The region lists start empty and are filled only
 * by whatever callback a subclass passes to getRegions, so the picker sees entries only after that
 * request answers.
 */
package com.synebex.chelingwang.extra.address;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.comm.user.User;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * What AddressAddActivity and AddressEditActivity share: the address form, the region list their
 * callbacks fill and its picker, and the checks before upMessage saves.
 */
abstract class AddressFormActivity extends BaseActivity {
    EditText et_name;
    EditText et_phone;
    TextView tv_area;
    EditText et_address;
    CheckBox cb_default;
    User user;
    SVProgressHUD loading;
    /**
     * The region list: provinces, the cities of each province, the districts of each city.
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
     * Whether saving waits for a chosen region (a new address has none yet).
     */
    abstract boolean needsRegion();

    /**
     * Called by Save only after every check passed, so an implementation can rely on a non-blank
     * name, phone and detailed address.
     */
    abstract void upMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_add);
        // Expects at least one User stored in FinalDb; get(0) takes the first and throws
        // IndexOutOfBoundsException when none is stored.
        user = FinalDb.create(getApplicationContext()).findAll(User.class).get(0);
        loading = new SVProgressHUD(this);
        ImageView iv_return = (ImageView) findViewById(R.id.iv_return);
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
                // The picker gets the very list and region objects this class holds, so the Save
                // check below reads region from this same array.
                AddressAddActivity.choseRegion(AddressFormActivity.this, list1, list2, list3, region, tv_area);
            }
        });
        TextView tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run top to bottom and stop at the first failure with one toast; trim
                // makes a field of only spaces count as empty, e.g. a name of "   " fails here
                // before the phone is looked at.
                if (et_name.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressFormActivity.this, "收货人不能为空", Toast.LENGTH_LONG).show();
                } else if (et_phone.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressFormActivity.this, "联系电话不能为空", Toast.LENGTH_LONG).show();
                } else if (needsRegion() && region[0] == null) {
                    Toast.makeText(AddressFormActivity.this, "请选择所在地区", Toast.LENGTH_LONG).show();
                } else if (et_address.getText().toString().trim().equals("")) {
                    Toast.makeText(AddressFormActivity.this, "详细地址不能为空", Toast.LENGTH_LONG).show();
                } else {
                    upMessage();
                }
            }
        });
    }

    /**
     * Loads the region list; callback fills list1, list2 and list3.
     */
    void getRegions(Callback callback) {
        // Nothing here dismisses the spinner; that is left to the callback handed in.
        loading.showWithStatus("请稍后");
        OkHttpClientManager.enqueue(new Request.Builder().url("https://api.carapp.example/regions").build(), callback);
    }
}
