package com.synebex.chelingwang.buyer.quick;

import android.content.Intent;
import android.net.Uri;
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
import com.squareup.okhttp.HttpUrl;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.BaseActivity;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.buyer.bean.Part;

import java.util.ArrayList;
import java.util.List;

/** The catalogue parts matching "keyword"; tapping one hands it back as "part". */
public class PartListActivity extends BaseActivity {
    List<Part> plist = new ArrayList<Part>();
    String toast;
    private SVProgressHUD loading;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_list);
        String keyword = getIntent().getStringExtra("keyword");
        loading = new SVProgressHUD(this);
        ((TextView) findViewById(R.id.tv_title)).setText(keyword);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView lv_part = (ListView) findViewById(R.id.lv_part);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return plist.size();
            }

            @Override
            public Object getItem(int position) {
                return plist.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(PartListActivity.this).inflate(R.layout.part_list_item, null);
                ((TextView) view.findViewById(R.id.tv_partname)).setText(plist.get(position).getPart_name());
                view.findViewById(R.id.tv_num).setVisibility(View.GONE);
                view.findViewById(R.id.tv_class).setVisibility(View.GONE);
                ((SimpleDraweeView) view.findViewById(R.id.iv_logo)).setImageURI(
                        Uri.parse("https://ssl.part.picture.example/" + plist.get(position).getPicture()));
                return view;
            }
        };
        lv_part.setAdapter(adapter);
        lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("part", plist.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        loading.showWithStatus("请稍后");
        HttpUrl url = HttpUrl.parse("https://api.partsapp.example/parts").newBuilder()
                .addQueryParameter("keyword", keyword).build();
        OkHttpClientManager.enqueue(new com.squareup.okhttp.Request.Builder().url(url).build(), new PartListActivity$1(this));
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            loading.dismiss();
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 4:
                    Toast.makeText(PartListActivity.this, toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
