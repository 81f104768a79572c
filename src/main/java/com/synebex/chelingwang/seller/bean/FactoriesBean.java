package com.synebex.chelingwang.seller.bean;

import java.io.Serializable;
import java.util.List;

/** A factory (maker) of a brand, with its series. */
public class FactoriesBean implements Serializable {
    private String name;
    private List<SeriesBean> series;

    public String getName() {
        return name;
    }

    public List<SeriesBean> getSeries() {
        return series;
    }
}
