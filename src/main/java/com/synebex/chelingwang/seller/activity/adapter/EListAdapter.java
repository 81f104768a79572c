/*
 * Shows a two-level list where each group row is a factory and each child row is one of its
 * series, drawn as check rows. The tick state lives only in the SeriesBean objects, and
 * groupChecked is a cache derived from them. Every change, whether one child click or
 * parentSelectAll, ends with checkAllChild, which rebuilds that cache and redraws. Group rows read
 * the cache, while child rows read the beans directly. Clicks reach onChildClick only if this
 * adapter is also set as the list view's child-click listener.
 */
package com.synebex.chelingwang.seller.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;

import com.synebex.chelingwang.seller.bean.FactoriesBean;
import com.synebex.chelingwang.seller.bean.SeriesBean;

import java.util.ArrayList;

/**
 * A brand's factories with their series, each series ticked or not. It ticks the caller's own
 * SeriesBean objects, so the caller reads the choice from its list. A factory shows ticked when
 * all its series are.
 */
public class EListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {
    private Context context;
    private ArrayList<FactoriesBean> list;
    /**
     * Holds one entry per factory, in list order, true when every series of that factory is
     * ticked. It stays empty until checkAllChild first runs.
     */
    private ArrayList<Boolean> groupChecked = new ArrayList<Boolean>();

    public EListAdapter(Context context, ArrayList<FactoriesBean> list) {
        this.context = context;
        this.list = list;
    }

    /** Works out each factory's tick from its series. */
    public void checkAllChild() {
        // Clearing first keeps the cache the same length as list even after factories were added
        // or removed.
        groupChecked.clear();
        for (int i = 0; i < list.size(); i++) {
            // A factory with no series stays true, because the loop never runs. Series ticks
            // [true, false] give false.
            boolean all = true;
            for (SeriesBean series : list.get(i).getSeries()) {
                all = all && series.isChecked();
            }
            groupChecked.add(all);
        }
        notifyDataSetChanged();
    }

    /** 全选: ticks every series, or unticks them all when all are ticked. */
    public void parentSelectAll() {
        checkAllChild();
        // The direction comes from the refreshed cache: if any factory is not fully ticked,
        // everything gets ticked. Caches [true, false] tick all, while [true, true] untick all.
        // With no factories there is nothing to change.
        boolean tick = groupChecked.contains(false);
        for (FactoriesBean factory : list) {
            for (SeriesBean series : factory.getSeries()) {
                series.setIsChecked(tick);
            }
        }
        // Rebuilds the cache so the group rows match the new bean states.
        checkAllChild();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SeriesBean series = getChild(groupPosition, childPosition);
        series.setIsChecked(!series.isChecked());
        checkAllChild();
        // Returning true tells the list that the click was handled here.
        return true;
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list.get(groupPosition).getSeries().size();
    }

    @Override
    public FactoriesBean getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public SeriesBean getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).getSeries().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they shift when rows move; false tells the list not to rely
        // on them across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CheckedTextView view = row(convertView, parent);
        view.setText(getGroup(groupPosition).getName());
        // The bounds check covers drawing before checkAllChild has run or after list grew; such a
        // factory shows unticked instead of throwing.
        view.setChecked(groupPosition < groupChecked.size() && groupChecked.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckedTextView view = row(convertView, parent);
        // The leading spaces indent series under their factory, since groups and children share
        // one row layout.
        view.setText("    " + getChild(groupPosition, childPosition).getName());
        view.setChecked(getChild(groupPosition, childPosition).isChecked());
        return view;
    }

    /**
     * Reuses a recycled row when one is given. The cast holds because every row this adapter
     * creates is that single layout.
     */
    private CheckedTextView row(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform's multiple-choice row is a single CheckedTextView, which is what the
            // cast expects.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        return (CheckedTextView) convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
