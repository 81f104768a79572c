package com.synebex.chelingwang.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Lazy-loading base: loadData runs once the view exists and the fragment is visible to the user
 * (a fragment outside a ViewPager counts as visible), and again when prepareFetchData(true) asks.
 */
public abstract class BaseFragement extends Fragment {

    protected boolean isViewInitiated;
    protected boolean isDataInitiated;

    public abstract void loadData();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isViewInitiated = true;
        prepareFetchData(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        prepareFetchData(false);
    }

    protected void prepareFetchData(boolean forceUpdate) {
        if (getUserVisibleHint() && isViewInitiated && (!isDataInitiated || forceUpdate)) {
            loadData();
            isDataInitiated = true;
        }
    }
}
