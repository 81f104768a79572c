package com.synebex.chelingwang.buyer.shortcut;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.seller.bean.CarBean;

/**
 * Start of a shortcut inquiry: the car is found from its VIN, or picked by class
 * (ShortCutByClassActivity). The found car is confirmed in a dialog and goes with the VIN to
 * ShortCutFillInActivity.
 */
public class ShortCutIndexActivity extends BaseActivity {
    String domian;
    CarBean carBean;
    private EditText et_vin;
    private SVProgressHUD loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_cut_index);
        loading = new SVProgressHUD(this);
        et_vin = (EditText) findViewById(R.id.et_vin);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_classofcar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ShortCutIndexActivity.this, ShortCutByClassActivity.class));
                finish();
            }
        });
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.showWithStatus("请稍后");
                Request request = new Request.Builder().url("https://api.autoshop.example/cars/vin?vin="
                        + et_vin.getText().toString().trim().toUpperCase()).build();
                OkHttpClientManager.enqueue(request, new ShortCutIndexCallback(ShortCutIndexActivity.this));
            }
        });
    }

    private void showDialogMethod() {
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.rl_car_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        dialog.getWindow().setContentView(inflate);
        ((SimpleDraweeView) inflate.findViewById(R.id.iv_logo)).setImageURI(Uri.parse(domian + carBean.getLogo()));
        ((TextView) inflate.findViewById(R.id.tv_carName)).setText(carBean.getName());
        inflate.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        inflate.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShortCutIndexActivity.this, ShortCutFillInActivity.class);
                intent.putExtra("carBean", carBean);
                intent.putExtra("vin", et_vin.getText().toString().trim().toUpperCase());
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    showDialogMethod();
                    break;
                case 2:
                    Toast.makeText(ShortCutIndexActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
