/*
 * Shows the parts of an inquiry as list rows with name, quantity, a label chosen from the part's
 * preference code and a picture from the part image host. Rows follow the view-holder pattern: a
 * newly inflated row has its views looked up once by creatView and the holder stored in its tag,
 * and a reused row takes the holder back from that tag. Items and the inflater come from
 * BaseFootviewAdapter.
 */
package com.synebex.chelingwang.buyer.inquirysheet.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.buyer.bean.Part;

/**
 * 询单配件的Adapter
 */
public class FootviewAdapter extends BaseFootviewAdapter<Part> {
    /**
     * Reassigned on every getView call, so it only holds the holder of the row most recently
     * bound.
     */
    private ListItemView listItemView = null;

    public FootviewAdapter(Context mContext, ListView mListView) {
        super(mContext, mListView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Part object = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.part_list_item,
                    parent, false);
            listItemView = new ListItemView();
            creatView(convertView, listItemView);
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }
        //配件名称
        listItemView.tv_name.setText(object.getName());
        //数量
        listItemView.tv_num.setText(object.getQuantity());
        //配件类型
        if (object.getPreference().equals("CRT")) {
            // CRT and CHP map to fixed labels.
            listItemView.tv_class.setText("原厂件");
        } else if (object.getPreference().equals("CHP")) {
            listItemView.tv_class.setText("同质件");
        } else {
            // Any other code, including an unknown one, falls through to this label.
            listItemView.tv_class.setText("品牌件");
        }

        //配件图片
        Uri uri = Uri.parse("https://part-pictures.shop.example/" + object.getLogo());
        // The part's logo value is appended to a fixed image host to form the URL.
        listItemView.iv_logo.setImageURI(uri);


        return convertView;
    }

    /**
     * Fills the holder's views from one inflated row; it runs only when a row is first inflated.
     */
    private void creatView(View rowView, final ListItemView listItemView) {
        //配件名称
        listItemView.tv_name = (TextView) rowView.findViewById(R.id.tv_partname);
        //采购数量
        listItemView.tv_num = (TextView) rowView.findViewById(R.id.tv_num);
        //配件类型
        listItemView.tv_class = (TextView) rowView.findViewById(R.id.tv_class);
        //配件图片
        listItemView.iv_logo = (SimpleDraweeView) rowView.findViewById(R.id.iv_logo);


    }

    /**
     * Holds a row's views so reused rows skip findViewById.
     */
    public final class ListItemView {
        public TextView tv_name;
        public TextView tv_num;
        public TextView tv_class;
        public LinearLayout gas_station_groupon_ll;
        public SimpleDraweeView iv_logo;
    }
}
