/*
 * Lets the buyer start a quick entry by car class. Tapping the class field opens the brand list
 * with type "short", and the underlined link opens the index screen and closes this one. When a
 * chosen car comes back in a new intent, a confirmation dialog shows its logo and name, and
 * confirming opens the fill-in screen with that car.
 */
package com.synebex.chelingwang.buyer.shortcut;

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
import com.synebex.chelingwang.seller.bean.CarBean;

public class ShortCutByClassActivity extends BaseActivity {
	private EditText et_classofcar;
	private ImageView iv_return;
	private CarBean carBean;
	private TextView tv_classofcar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_short_cut_by_class);
		initView();
	}

	private void initView() {
		iv_return=(ImageView)findViewById(R.id.iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_classofcar=(TextView) findViewById(R.id.tv_classofcar);
		// setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
		// to be switched back on afterwards.
		tv_classofcar.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_classofcar.getPaint().setAntiAlias(true);
		tv_classofcar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShortCutByClassActivity.this,ShortCutIndexActivity.class);
				startActivity(intent);
				finish();
			}
		});
		et_classofcar=(EditText) findViewById(R.id.et_classofcar);
		et_classofcar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShortCutByClassActivity.this,ShortCutChoiceCarActivity.class);
				intent.putExtra("type","short");
				startActivity(intent);
			}
		});
	}
	/**
	 * Runs when an intent reaches this existing instance. It is expected to carry a CarBean under
	 * "lv_car", which the dialog below reads for its logo and name.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// created the activity.
		setIntent(intent);
		carBean = (CarBean) intent.getSerializableExtra("lv_car");
		showDialogMethod(); 
	}
	private void showDialogMethod() {
		RelativeLayout inflate = (RelativeLayout) LayoutInflater.from(ShortCutByClassActivity.this).inflate(R.layout.rl_car_dialog, null);
		    // show() runs before the window content is set, since showing installs the dialog's
		    // own layout; setting content afterwards replaces it with the custom view.
		    final AlertDialog dialog=new AlertDialog.Builder(ShortCutByClassActivity.this).create();dialog.show();
		    dialog.getWindow().setContentView(inflate);
		    SimpleDraweeView iv_logo = (SimpleDraweeView) inflate.findViewById(R.id.iv_logo);
			// The logo field is a path appended to a fixed image host prefix.
			Uri uri = Uri.parse("https://img.autoshop.example/"+carBean.getLogo());
			iv_logo.setImageURI(uri);
		    TextView tv_carName = (TextView) inflate.findViewById(R.id.tv_carName);
		    tv_carName.setText(carBean.getName());	
		TextView btnCancel = (TextView) inflate.findViewById(R.id.tv_cancle);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView comfirm= (TextView) inflate.findViewById(R.id.tv_confirm);
		comfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {  
				Intent intent=new Intent(ShortCutByClassActivity.this,ShortCutFillInActivity.class);
				intent.putExtra("carBean",carBean);
				// No VIN on this route; "0" makes the fill-in screen ask for one.
				intent.putExtra("vin","0");
				startActivity(intent);
				dialog.dismiss();		
			}
		});

		}
}
