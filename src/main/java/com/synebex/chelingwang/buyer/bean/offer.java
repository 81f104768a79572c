package com.synebex.chelingwang.buyer.bean;

import java.io.Serializable;

/**
 * 报价：one seller's price for one part; bidding is true when the buyer has chosen it.
 */
public class offer implements Serializable {
    private String id;
    private String price;
    private String price_text;
    private Boolean bidding;
    private seller seller;

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_text() {
        return price_text;
    }

    public Boolean getBidding() {
        return bidding;
    }

    public void setBidding(boolean bidding) {
        this.bidding = bidding;
    }

    public seller getSeller() {
        return seller;
    }
}
