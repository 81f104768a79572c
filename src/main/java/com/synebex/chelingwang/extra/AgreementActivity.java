/*
 * Shows the agreement layout, and its only control is the return arrow, which finishes the screen
 * and goes back to the one that opened it.
 */
package com.synebex.chelingwang.extra;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;

/**
 * The user agreement that registration asks to accept.
 */
public class AgreementActivity extends BaseActivity {
	private ImageView iv_return;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
