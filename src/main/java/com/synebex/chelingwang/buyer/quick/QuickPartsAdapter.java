/*
 * Backs a list view with a list of parts. Each row is inflated fresh from part_list_item and shows
 * the part's name and its quantity prefixed with "x", e.g. 3 shows as "x3". The part's picture
 * value is appended to a fixed base address and loaded into the logo view, and the class label is
 * hidden. The adapter keeps the caller's list by reference, so after changing that list the caller
 * must call notifyDataSetChanged.
 */
package com.synebex.chelingwang.buyer.quick;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.buyer.bean.Part;

import java.util.List;

/**
 * The parts of a quick inquiry, each with its picture, name and quantity (QuickFillInActivity,
 * QuickOrderActivity).
 */
class QuickPartsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, so the count and the rows always follow the list's current contents.
     */
    private final List<Part> partList;

    QuickPartsAdapter(Context context, List<Part> partList) {
        this.context = context;
        this.partList = partList;
    }

    @Override
    public int getCount() {
        return partList.size();
    }

    @Override
    public Object getItem(int position) {
        return partList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call inflates a new row; with a null root the item
        // layout's own root layout params are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.part_list_item, null);
        ((TextView) view.findViewById(R.id.tv_partname)).setText(partList.get(position).getPart_name());
        ((TextView) view.findViewById(R.id.tv_num)).setText("x" + partList.get(position).getQuantity());
        // The row layout is shared with other lists, and its class label has no use here.
        view.findViewById(R.id.tv_class).setVisibility(View.GONE);
        ((SimpleDraweeView) view.findViewById(R.id.iv_logo)).setImageURI(
                Uri.parse("https://ssl.part.picture.example/" + partList.get(position).getPicture()));
        return view;
    }
}
