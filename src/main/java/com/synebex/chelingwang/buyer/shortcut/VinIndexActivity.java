/*
 * Base for the VIN screens: subclasses supply the class-picking screen, the fill-in screen and the
 * lookup callback. The search tap trims and upper-cases the typed VIN, shows a spinner and queues
 * the lookup. The callback fills domian and carBean before posting to handler. The handler
 * dismisses the spinner first, then shows the confirm dialog on code 1 or the text in msg.obj on
 * code 2. Confirming starts the fill-in screen.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.facebook.drawee.view.SimpleDraweeView;
import com.synebex.chelingwang.base.OkHttpClientManager;

/**
 * What ShortCutIndexActivity and QuickIndexActivity share: the car is found from its VIN, or
 * picked by class. The found car is confirmed in a dialog and goes with the VIN to the fill-in
 * screen. The VIN reply's callback sets domian and carBean and posts to handler.
 */
public abstract class VinIndexActivity extends BaseActivity {
    /**
     * Prefix joined with the car's logo value to form the dialog's image address; it must be set
     * before code 1 is posted.
     */
    public String domian;
    /**
     * The car shown in the dialog and passed on as "carBean".
     */
    public CarBean carBean;
    private EditText et_vin;
    private SVProgressHUD loading;

    /**
     * The screen that picks the car by class.
     */
    protected abstract Class<? extends Activity> byClass();

    /**
     * The screen the confirmed car and VIN go to.
     */
    protected abstract Class<? extends Activity> fillIn();

    /**
     * The callback that reads the car found from the VIN.
     */
    protected abstract Callback vinCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_short_cut_index);
        // Created once here; handler dismisses it on every message.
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
                // byClass() is called on each tap. This screen then finishes, so going back from
                // the class screen does not return here.
                startActivity(new Intent(VinIndexActivity.this, byClass()));
                finish();
            }
        });
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.showWithStatus("请稍后");
                // " lsv123 " becomes "LSV123"; an empty field still queues a lookup.
                Request request = new Request.Builder().url("https://api.autoshop.example/cars/vin?vin="
                        + et_vin.getText().toString().trim().toUpperCase()).build();
                // Each tap gets a fresh callback from the subclass.
                OkHttpClientManager.enqueue(request, vinCallback());
            }
        });
    }

    private void showDialogMethod() {
        // With a null root, the dialog layout's own root params are not applied.
        RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.rl_car_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Shown first, so the window content can then be replaced by the custom layout.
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
                Intent intent = new Intent(VinIndexActivity.this, fillIn());
                intent.putExtra("carBean", carBean);
                // Read from the field at confirm time, not taken from the lookup request, with the
                // same trim and upper-casing.
                intent.putExtra("vin", et_vin.getText().toString().trim().toUpperCase());
                startActivity(intent);
                // Only the dialog closes; this screen stays under the fill-in screen.
                dialog.dismiss();
            }
        });
    }

    /**
     * Public so the VIN callback can post to it; built on the main thread, so its cases may touch
     * the views.
     */
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Runs before the switch, so any code, even an unknown one, hides the spinner.
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    showDialogMethod();
                    break;
                case 2:
                    Toast.makeText(VinIndexActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
