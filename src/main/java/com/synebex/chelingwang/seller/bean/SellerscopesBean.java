package com.synebex.chelingwang.seller.bean;

import java.io.Serializable;

/** One brand the seller sells, with the ids of its series: an entry of /seller/info's "sellerscopes". */
public class SellerscopesBean implements Serializable {
    private String brand_id;
    private String brand_name;
    private String[] series_ids;

    public String getBrand_id() {
        return brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public String[] getSeries_ids() {
        return series_ids;
    }
}
