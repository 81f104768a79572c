/*
 * Edits and submits a DIY quote whose parts the seller enters through QuoteDIYAddActivity. It uses
 * QuoteOfferActivity's loading dialog, header, handler and posting. The parts live in diyParts and
 * are drawn into ll_part by showOffer, and add or edit results come back with result code 2.
 * Submitting runs as a chain of messages: upMessage queues local picture files and fetches an
 * upload token, message 2 uploads one picture and repeats while any remain, and message 3 builds
 * and posts the parts. upParts and upIndexes are paired queues shared by those steps.
 */
package com.synebex.chelingwang.seller.quote.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.Request;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.base.OkHttpClientManager;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DIY报价详情: 卖家自己添加配件(名称、单价、数量、最多5张图片), 上传图片后提交报价
 */
public class QuoteDIYDetailActivity extends QuoteOfferActivity {
    private TextView tv_add;
    /**
     * Replaced by the loaded offer's part list when it has one. Uploads later edit the picture
     * lists of these same objects in place.
     */
    private ArrayList<OfferPart> diyParts = new ArrayList<>();
    private UploadManager uploadManager = new UploadManager();
    /**
     * Set by the token request before message 2, and used by every upload in the chain.
     */
    private String upImageToken;
    /**
     * 待上传的本地图片: 所在配件和图片下标
     */
    private ArrayList<OfferPart> upParts = new ArrayList<>();
    /**
     * upIndexes.get(k) is the picture index inside upParts.get(k); both are consumed from the
     * front together.
     */
    private ArrayList<Integer> upIndexes = new ArrayList<>();

    @Override
    int layout() {
        return R.layout.activity_quote_diydetail;
    }

    /**
     * 1 报价单加载完成, 2 上传下一张图片, 3 提交报价, 4 提交成功 (QuoteDIYDetailCallback), 7 提示toast
     */
    @Override
    void handle(Message msg) {
        switch (msg.what) {
            case 1:
                loading.dismiss();
                // An offer loaded without parts keeps the empty list.
                if (offerPartBean.getParts() != null) {
                    diyParts = offerPartBean.getParts();
                }
                showOffer();
                break;
            case 2:
                upload();
                break;
            case 3:
                submit();
                break;
            case 4:
                loading.dismiss();
                quoted();
                break;
            case 7:
                loading.dismiss();
                Toast.makeText(QuoteDIYDetailActivity.this, toast, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_add = (TextView) findViewById(R.id.tv_add);
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuoteDIYDetailActivity.this, QuoteDIYAddActivity.class);
                intent.putExtra("from", from);
                startActivityForResult(intent, 1);
            }
        });
        // from "bidden" makes the quote read-only: no add button, no confirm, and showOffer
        // attaches no edit click.
        if (from.equals("bidden")) {
            tv_add.setVisibility(View.GONE);
            tv_comfirm.setVisibility(View.GONE);
        }
        getMessage();
    }

    private void showOffer() {
        showHead();
        // Clearing before redrawing shows each part in diyParts exactly once.
        ll_part.removeAllViews();
        for (int i = 0; i < diyParts.size(); i++) {
            // Final copies let each row's click open its own part and position.
            final int position = i;
            final OfferPart part = diyParts.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.part_list_item, ll_part, false);
            ((TextView) view.findViewById(R.id.tv_partname)).setText(part.getPart_name());
            ((TextView) view.findViewById(R.id.tv_class)).setText("¥" + part.getPrice());
            ((TextView) view.findViewById(R.id.tv_num)).setText("x" + part.getQuantity());
            // Only the first picture becomes the row thumbnail.
            if (part.getPictures() != null && part.getPictures().size() != 0) {
                ((SimpleDraweeView) view.findViewById(R.id.iv_logo)).setImageURI(Uri.parse("https://ssl.user.picture.partsquote.example/" + part.getPictures().get(0)));
            }
            if (!from.equals("bidden")) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(QuoteDIYDetailActivity.this, QuoteDIYAddActivity.class);
                        intent.putExtra("store", part);
                        intent.putExtra("position", position);
                        intent.putExtra("from", from);
                        startActivityForResult(intent, 1);
                    }
                });
            }
            ll_part.addView(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QuoteDIYAddActivity 返回2: 新配件, 带position时替换该配件
        if (resultCode == 2) {
            OfferPart part = (OfferPart) data.getSerializableExtra("part");
            // -1 means the extra was absent, so the part is new. Editing row 2 returns position 2,
            // which replaces that entry.
            int position = data.getIntExtra("position", -1);
            if (position == -1) {
                diyParts.add(part);
            } else {
                diyParts.set(position, part);
            }
            showOffer();
        }
    }

    /**
     * 先上传本地图片, 再提交报价
     */
    @Override
    void upMessage() {
        upParts.clear();
        upIndexes.clear();
        for (OfferPart part : diyParts) {
            for (int i = 0; part.getPictures() != null && i < part.getPictures().size(); i++) {
                // A picture counts as local only when its string names an existing file; other
                // entries are left as they are and sent unchanged.
                if (new File(part.getPictures().get(i)).exists()) {
                    upParts.add(part);
                    upIndexes.add(i);
                }
            }
        }
        loading.showWithStatus("请稍后");
        // With no local files there is no token fetch, and message 3 submits at once.
        if (upParts.size() == 0) {
            handler.sendEmptyMessage(3);
            return;
        }
        OkHttpClientManager.getAsyn("https://api.partsquote.example/uptoken?", new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                toast = "您的网络有问题";
                handler.sendEmptyMessage(7);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("message").equals("ok")) {
                        upImageToken = object.getString("data");
                        // Starts the upload chain with the first queued picture.
                        handler.sendEmptyMessage(2);
                    } else {
                        toast = object.getString("message");
                        handler.sendEmptyMessage(7);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new OkHttpClientManager.Param("phone", user.getPhone_full()),
                new OkHttpClientManager.Param("token", user.getToken()));
    }

    /**
     * 上传第一张待传图片, 成功后换成服务器返回的hash
     */
    private void upload() {
        // Removing from the front of both queues keeps them paired. After the last removal both
        // are empty, so the completion sends message 3.
        final OfferPart part = upParts.remove(0);
        final int index = upIndexes.remove(0);
        uploadManager.put(part.getPictures().get(index), null, upImageToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                try {
                    // Swaps the local path in the part's own picture list for the returned hash,
                    // so submit sends hashes. With two pictures queued, the first completion sends
                    // message 2 and the second sends message 3. A null response or a missing hash
                    // ends the chain with the 图片上传失败 toast.
                    part.getPictures().set(index, response.getString("hash"));
                    handler.sendEmptyMessage(upParts.size() == 0 ? 3 : 2);
                } catch (JSONException | NullPointerException e) {
                    toast = "图片上传失败";
                    handler.sendEmptyMessage(7);
                }
            }
        }, null);
    }

    private void submit() {
        JSONArray parts = new JSONArray();
        try {
            for (OfferPart part : diyParts) {
                JSONObject object = new JSONObject();
                object.put("part_name", part.getPart_name());
                object.put("price", part.getPrice());
                object.put("quantity", part.getQuantity());
                // A part without pictures sends an empty array instead of leaving out the key.
                object.put("pictures", new JSONArray(part.getPictures() == null ? new ArrayList<String>() : part.getPictures()));
                parts.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The array is posted through the inherited postParts, with QuoteDIYDetailCallback
        // handling the reply.
        postParts(parts, new QuoteDIYDetailCallback(this));
    }
}
