package com.synebex.chelingwang.seller.bean;

import java.io.Serializable;

/** A car series; isChecked marks it in the seller's business-scope choice. */
public class SeriesBean implements Serializable {
    private String id;
    private String name;
    private boolean isChecked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
