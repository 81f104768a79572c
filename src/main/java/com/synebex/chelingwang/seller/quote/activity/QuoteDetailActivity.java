/*
 * Shows an inquiry's parts as rows with editable unit prices and posts the prices back to the
 * server. The base class's onCreate reads the intent and the stored user, and this class then
 * reloads the offer by id. Message 1 builds the header and one row per part, and each edit is
 * written straight into that part. The confirm button runs upMessage, which sends every part
 * through postParts, and message 6 closes the screen via quoted.
 */
package com.synebex.chelingwang.seller.quote.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.seller.quote.bean.OfferPart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报价详情: 询价单的配件, 每个配件填写单价后提交报价 (from: order 报价, has 修改报价, bidden 已中标只读)
 */
public class QuoteDetailActivity extends QuoteOfferActivity {
    /**
     * Header lines specific to this layout; the shared ones live in the base class.
     */
    private TextView tv_vin, tv_type, tv_invoice;

    @Override
    int layout() {
        return R.layout.activity_quote_detail;
    }

    /**
     * 1 报价单加载完成, 6 提交成功 (QuoteDetailCallback), 7 提示toast
     */
    @Override
    void handle(Message msg) {
        // Every message here ends a request started with showWithStatus, in getMessage or
        // upMessage, so the spinner is closed before the case is chosen.
        loading.dismiss();
        switch (msg.what) {
            case 1:
                showOffer();
                break;
            case 6:
                quoted();
                break;
            case 7:
                Toast.makeText(QuoteDetailActivity.this, toast, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_vin = (TextView) findViewById(R.id.tv_vin);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_invoice = (TextView) findViewById(R.id.tv_invoice);
        // For bidden the submit button is hidden, and the price fields are disabled in showOffer,
        // so the screen is read-only.
        tv_comfirm.setVisibility(from.equals("bidden") ? View.GONE : View.VISIBLE);
        // Runs after super.onCreate, because the user and the bean's id it needs are set there.
        getMessage();
    }

    private void showOffer() {
        showHead();
        tv_vin.setText("VIN码: " + offerPartBean.getVin());
        tv_type.setText("配件类型: " + offerPartBean.getPart_type_text());
        tv_invoice.setText("发票类型: " + offerPartBean.getInvoice_type_text());
        // Clears old rows so that a reload replaces the list rather than appending to it.
        ll_part.removeAllViews();
        for (final OfferPart part : offerPartBean.getParts()) {
            // Inflated against ll_part for its layout params but not attached until addView below.
            View view = LayoutInflater.from(this).inflate(R.layout.quote_part_item, ll_part, false);
            ((TextView) view.findViewById(R.id.tv_partname)).setText(part.getPart_name());
            ((TextView) view.findViewById(R.id.tv_class)).setText(part.getPreference_text());
            ((TextView) view.findViewById(R.id.tv_num)).setText("x" + part.getQuantity());
            ((SimpleDraweeView) view.findViewById(R.id.iv_logo)).setImageURI(Uri.parse("https://ssl.part.picture.partsquote.example/" + part.getPicture()));
            EditText et_price = (EditText) view.findViewById(R.id.et_price);
            // Prefills the previously offered price before the watcher is added, so the prefill
            // does not mark the part as changed.
            et_price.setText(part.getOffered_price());
            et_price.setEnabled(!from.equals("bidden"));
            // The watcher captures this row's final part, so each row writes only into its own
            // OfferPart.
            et_price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // 修改过的配件
                    part.setOffered_price(s.toString());
                    // Marks the part as edited; any change, even clearing the field, sets it.
                    part.setIsBidding(true);
                }
            });
            ll_part.addView(view);
        }
    }

    /**
     * 提交各配件的单价
     */
    @Override
    void upMessage() {
        // One object per part, edited or not, each carrying id, offered_price and notes.
        JSONArray parts = new JSONArray();
        try {
            for (OfferPart part : offerPartBean.getParts()) {
                JSONObject object = new JSONObject();
                object.put("id", part.getId());
                object.put("offered_price", part.getOffered_price());
                object.put("notes", part.getNotes());
                parts.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closed again in handle when the callback's message arrives.
        loading.showWithStatus("请稍后");
        postParts(parts, new QuoteDetailCallback(this));
    }
}
