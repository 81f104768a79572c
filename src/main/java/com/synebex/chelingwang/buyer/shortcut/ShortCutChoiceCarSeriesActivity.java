/*
 * Lists the models of one series. The series passed as "Series" supplies the id for a background
 * request, and the request's callback is handed this screen. Results come back as codes to handler
 * on the main thread: code 1 hides the spinner and refreshes the list, code 2 shows a no-models
 * toast, and code 3 hides the spinner and shows toast. A tapped model goes as "lv_car" to
 * QuickByClassActivity when "type" is "quick", and to ShortCutByClassActivity otherwise.
 */
package com.synebex.chelingwang.buyer.shortcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.quick.QuickByClassActivity;
import com.synebex.chelingwang.seller.bean.CarBean;
import com.synebex.chelingwang.seller.bean.FactoriesBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The models of the chosen series, by year. Tapping one hands it as "lv_car" back to the screen
 * that asked for a car ("type" quick or short), which gets it in onNewIntent.
 */
public class ShortCutChoiceCarSeriesActivity extends BaseActivity {
    /**
     * Rows of the list, shared by reference with adapter. A model with a non-null sort letter
     * starts a new year group.
     */
    List<CarBean> models = new ArrayList<CarBean>();
    /**
     * The message that handler code 3 shows.
     */
    String toast;
    FactoriesBean factoriesBean;
    CarBean pcarBean;
    private SeriesBean seriesBean;
    /**
     * Must be present in the intent, because the tap handler calls equals on it.
     */
    private String type;
    private SVProgressHUD loading;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the factory-choice layout, which provides the iv_return and lv_car views looked
        // up here.
        setContentView(R.layout.activity_short_cut_choice_car_factory);
        pcarBean = (CarBean) getIntent().getSerializableExtra("carBean");
        factoriesBean = (FactoriesBean) getIntent().getSerializableExtra("factoriesBeans");
        // Required: getMessage reads its id when it builds the request address.
        seriesBean = (SeriesBean) getIntent().getSerializableExtra("Series");
        type = getIntent().getStringExtra("type");
        loading = new SVProgressHUD(this);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv_car = (ListView) findViewById(R.id.lv_car);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return models.size();
            }

            @Override
            public Object getItem(int position) {
                return models.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call; convertView is not reused.
                View layout = LayoutInflater.from(ShortCutChoiceCarSeriesActivity.this).inflate(R.layout.ll_choice_car, null);
                TextView tv_first = (TextView) layout.findViewById(R.id.tv_first);
                TextView tv_carName = (TextView) layout.findViewById(R.id.tv_carName);
                SimpleDraweeView car_logo = (SimpleDraweeView) layout.findViewById(R.id.car_logo);
                // Rows in this list show no logo.
                car_logo.setVisibility(View.GONE);
                // Only the first model of each year carries the year.
                if (models.get(position).getSortLetters() != null) {
                    tv_first.setVisibility(View.VISIBLE);
                    // The sort letter holds the year, so a value of 2016 shows as "2016款".
                    tv_first.setText(models.get(position).getSortLetters() + "款");
                } else {
                    tv_first.setVisibility(View.GONE);
                }
                tv_carName.setText(models.get(position).getName());
                return layout;
            }
        };
        lv_car.setAdapter(adapter);
        lv_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any type other than "quick", including an empty one, goes to the shortcut class
                // screen.
                Intent intent = new Intent(ShortCutChoiceCarSeriesActivity.this,
                        type.equals("quick") ? QuickByClassActivity.class : ShortCutByClassActivity.class);
                // The receiving screen reads the chosen model under the key lv_car.
                intent.putExtra("lv_car", models.get(position));
                // Back to the waiting screen itself, closing the car screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This screen is not finished here; when the target already sits below it,
                // CLEAR_TOP removes it from the stack.
                startActivity(intent);
            }
        });
        // Loading starts once the views are wired, and the list stays empty until code 1 arrives.
        getMessage();
    }

    private void getMessage() {
        // Codes 1 and 3 dismiss this spinner.
        loading.showWithStatus("请稍后");
        Request request = new Request.Builder()
                .url("https://api.autoshop.example/cars/series/" + seriesBean.getId() + "/models").build();
        // The callback is handed this screen, and its results come back through handler.
        OkHttpClientManager.enqueue(request, new ShortCutChoiceCarSeriesCallback(this));
    }

    /**
     * Built on the main thread during construction, so its cases may change the views.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    loading.dismiss();
                    // Needed after models changes, because the adapter reads the list directly.
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    Toast.makeText(ShortCutChoiceCarSeriesActivity.this, "暂无车型", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    loading.dismiss();
                    Toast.makeText(ShortCutChoiceCarSeriesActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
