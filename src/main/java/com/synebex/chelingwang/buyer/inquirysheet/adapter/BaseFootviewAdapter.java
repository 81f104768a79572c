/*
 * Generic ListView adapter base that owns the item list, the hosting ListView and an inflater
 * built from the context. getCount and getItem read list, getItemId is the position itself, and
 * subclasses supply getView.
 */
package com.synebex.chelingwang.buyer.inquirysheet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表Adapter基类: 持有数据、所在的ListView和inflater, 子类只写getView
 */
public abstract class BaseFootviewAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected ListView mListView;
    protected LayoutInflater inflater;
    /**
     * Starts empty, so getCount is 0 until a subclass fills the list.
     */
    protected List<T> list = new ArrayList<T>();

    public BaseFootviewAdapter(Context mContext, ListView mListView) {
        this.mContext = mContext;
        this.mListView = mListView;
        this.inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
