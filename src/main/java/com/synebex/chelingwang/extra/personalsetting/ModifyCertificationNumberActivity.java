/*
 * Collects an ID document number and hands it back to the calling screen with RESULT_OK. An empty
 * field shows a toast and keeps the screen open. Going back finishes with no result.
 */
package com.synebex.chelingwang.extra.personalsetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;

/*
 * 实名认证修改证件号码
 */
public class ModifyCertificationNumberActivity extends BaseActivity {
    private ImageView iv_return;
    private EditText et_userName;
    private TextView tv_confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_certification_number);
        initView();
    }

    private void initView() {
        iv_return = (ImageView) findViewById(R.id.iv_return);
        iv_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no intent data.
                finish();
            }
        });
        et_userName = (EditText) findViewById(R.id.et_userName);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check rejects only an empty string. The number's length and format are not
                // checked here.
                if (et_userName.getText().toString().equals("")) {
                    Toast.makeText(ModifyCertificationNumberActivity.this, "证件号码不能为空", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent =new Intent();
                    // The number goes under the key "realName", the same key the name screen uses,
                    // so the caller must read that key.
                    intent.putExtra("realName",et_userName.getText().toString());
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
    }
}
