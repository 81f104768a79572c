/*
 * Lets a buyer pick a car model for a quick order and then confirm it. Tapping the input opens
 * ShortCutChoiceCarActivity tagged "quick", and this activity stays open to receive the chosen
 * CarBean back through onNewIntent. That CarBean is kept in a field and shown in a custom dialog.
 * Confirming passes it on to QuickFillInActivity. The underlined link switches to
 * QuickIndexActivity, and the back icon just closes this screen.
 */
package com.synebex.chelingwang.buyer.quick;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutChoiceCarActivity;
import com.synebex.chelingwang.seller.bean.CarBean;

public class QuickByClassActivity extends BaseActivity {


    private ImageView iv_return;
    private TextView tv_classofcar;
    private EditText et_classofcar;
    private CarBean carBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_by_class);
        initView();

    }

    private void initView() {

        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        tv_classofcar = (TextView) findViewById(R.id.tv_classofcar);
        // setFlags replaces every paint flag rather than adding one, so anti-aliasing has to be
        // switched back on in the next line.
        tv_classofcar.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_classofcar.getPaint().setAntiAlias(true);
        tv_classofcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickByClassActivity.this, QuickIndexActivity.class);
                startActivity(intent);
                // Finishing here keeps this screen out of the back stack once the user switches to
                // the index route.
                finish();
            }
        });

        et_classofcar = (EditText) findViewById(R.id.et_classofcar);
        et_classofcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickByClassActivity.this, ShortCutChoiceCarActivity.class);
                intent.putExtra("type", "quick");
                // This activity is not finished, so the chosen car can come back to this same
                // instance through onNewIntent.
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity.
        setIntent(intent);
        // Requires the incoming intent to carry a CarBean under "lv_car", because showDialogMethod
        // reads its logo and name straight away.
        carBean = (CarBean) intent.getSerializableExtra("lv_car");
        showDialogMethod();

    }

    private void showDialogMethod() {
        final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(QuickByClassActivity.this).inflate(R.layout.rl_car_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(QuickByClassActivity.this).create();

        // The content view is swapped in only after show(), because AlertDialog builds its own
        // layout when first shown and would overwrite it.
        dialog.show();
        dialog.getWindow().setContentView(layout);
        SimpleDraweeView iv_logo = (SimpleDraweeView) layout.findViewById(R.id.iv_logo);
        // The logo field is a path that gets appended to a fixed image-host base URL.
        Uri uri = Uri.parse("https://images.example/" + carBean.getLogo());
        iv_logo.setImageURI(uri);
        TextView tv_carName = (TextView) layout.findViewById(R.id.tv_carName);
        tv_carName.setText(carBean.getName());
        TextView btnCancel = (TextView) layout.findViewById(R.id.tv_cancle);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView comfirm = (TextView) layout.findViewById(R.id.tv_confirm);
        comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickByClassActivity.this, QuickFillInActivity.class);
                intent.putExtra("carBean", carBean);
                // No VIN on this route; "0" makes the fill-in screen ask for one.
                intent.putExtra("vin", "0");
                startActivity(intent);
                // Only the dialog is dismissed, so this activity stays under QuickFillInActivity.
                dialog.dismiss();
            }
        });


    }


}
