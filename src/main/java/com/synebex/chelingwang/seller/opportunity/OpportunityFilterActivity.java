/*
 * Collects opportunity filters and starts OpportunityResultActivity with the inquiry number,
 * series id, chosen areas and part type. Areas return from AreaChoiceListActivity under request
 * code 100. The car is read from a "carBean" extra, either in onNewIntent or in onResume from the
 * current intent. Reset clears every field and drops the intent extras so that onResume cannot
 * restore the car.
 */
package com.synebex.chelingwang.seller.opportunity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.buyer.shortcut.ShortCutChoiceCarActivity;
import com.synebex.chelingwang.extra.bean.Address;
import com.synebex.chelingwang.seller.bean.CarBean;

import java.util.ArrayList;

public class OpportunityFilterActivity extends BaseActivity {


    private ImageView iv_return;
    private RelativeLayout rl_area;
    private RelativeLayout rl_car;
    /**
     * The area list goes to the area chooser under "list", is replaced by the chooser's result,
     * and is sent to the results screen as city_names.
     */
    private ArrayList<Address> addressArrayList = new ArrayList<>();
    private TextView tv_area;
    /**
     * An empty string means no series is selected, and it is sent as series_id.
     */
    private String carId = "";
    private CarBean carBean;
    private SVProgressHUD loading;
    private TextView tv_car;
    private RadioGroup radioGroup;
    private RadioButton rb_all;
    private RadioButton rb_new;
    private RadioButton rb_old;
    private RadioButton rb_diy;
    /**
     * The part type is "" for all types, or one of "NEW", "OLD" and "DIY", as set by the radio
     * listener below.
     */
    private String part_type = "";
    private TextView btn_reset;
    private EditText et_keyword;
    private TextView tv_comfirm;
    private EditText et_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_opportunity_filter);
        loading = new SVProgressHUD(this);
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
        tv_area = (TextView) findViewById(R.id.tv_area);

        rl_area = (RelativeLayout) findViewById(R.id.rl_area);
        rl_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpportunityFilterActivity.this, AreaChoiceListActivity.class);
                intent.putExtra("list", addressArrayList);
                startActivityForResult(intent, 100);
            }
        });
        tv_car = (TextView) findViewById(R.id.tv_car);
        rl_car = (RelativeLayout) findViewById(R.id.rl_car);
        // The car chooser is started without asking for a result and gets the type "opportunity".
        // The selection is read later from a carBean extra in onNewIntent or onResume.
        rl_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpportunityFilterActivity.this, ShortCutChoiceCarActivity.class);
                intent.putExtra("type", "opportunity");
                startActivity(intent);
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.rg_group);
        rb_all = (RadioButton) findViewById(R.id.rb_all);
        rb_diy = (RadioButton) findViewById(R.id.rb_diy);
        rb_new = (RadioButton) findViewById(R.id.rb_new);
        rb_old = (RadioButton) findViewById(R.id.rb_old);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_all) {
                    part_type = "";
                } else if (checkedId == R.id.rb_new) {
                    part_type = "NEW";

                } else if (checkedId == R.id.rb_old) {
                    part_type = "OLD";
                } else if (checkedId == R.id.rb_diy) {
                    part_type = "DIY";
                }
            }
        });
        et_keyword = (EditText) findViewById(R.id.et_keyword);
        et_id = (EditText) findViewById(R.id.et_id);

        tv_comfirm = (TextView) findViewById(R.id.tv_comfirm);
        tv_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpportunityFilterActivity.this, OpportunityResultActivity.class);
                intent.putExtra("inquiry_no", et_id.getText().toString());
                intent.putExtra("series_id", carId);
                intent.putExtra("city_names", addressArrayList);
                intent.putExtra("part_type", part_type);
                startActivity(intent);

            }
        });

        btn_reset = (TextView) findViewById(R.id.btn_reset);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the defaults: no areas, no series and all part types. Checking rb_all
                // fires the group listener, which clears part_type. The chosen car's extras are
                // dropped so that onResume does not put the car back.
                addressArrayList.clear();
                carId = "";
                getIntent().replaceExtras((Bundle) null);
                tv_area.setText("全国");
                tv_car.setText("全部");
                et_keyword.setText("");
                et_id.setText("");
                rb_all.setChecked(true);

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in onResume return this intent rather than the launch one.
        // Without it, the next resume would read stale extras.
        setIntent(intent);
        // Expects a carBean extra, because getId and getName are called on it right away.
        carBean = (CarBean) intent.getSerializableExtra("carBean");
        carId = carBean.getId();
        tv_car.setText(carBean.getName());
        Log.e("log", "***" + carBean.getName());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100, from the area row, is handled. The returned "list" replaces the
        // whole selection.
        switch (requestCode) {
            case 100:
                addressArrayList = (ArrayList) data.getSerializableExtra("list");
                // An empty list puts back the label that reset uses. Otherwise the label shows the
                // count, so three chosen areas show 3.
                if (addressArrayList.size() == 0) {
                    tv_area.setText("全国");

                } else {
                    tv_area.setText("已选择" + addressArrayList.size() + "个区域");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("log", "*onPause");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("log", "*onResume");
        // This is the launch intent, or the latest one stored in onNewIntent. The car label is
        // re-applied on every resume whenever extras exist (reset drops them).
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // When launched from the list screen no extras are put, so b stays null until a car
        // arrives or after reset clears them. If extras do exist, a carBean entry is expected.
        if (b != null) {
            carBean = (CarBean) b.getSerializable("carBean");
            carId = carBean.getId();
            tv_car.setText(carBean.getName());
            Log.e("log", "*" + carBean.getName());
        }
    }


}
