/*
 * Serializable holder for one part a seller offers on a DIY inquiry. Every field has a getter, and
 * bidding alone has a setter. That setter takes a primitive, while the field and its getter are
 * boxed.
 */
package com.synebex.chelingwang.buyer.inquirysheet.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 自配件：one part a seller offers on a DIY inquiry; bidding is true when the buyer has chosen it.
 */
public class DIYPartBean implements Serializable {
    private String id;
    private String part_name;
    private String price;
    private String price_text;
    private String quantity;
    private ArrayList<String> pictures;
    /**
     * Boxed, so it stays null until it is set or filled from data, and getBidding can then return
     * null.
     */
    private Boolean bidding;

    public String getId() {
        return id;
    }

    public String getPart_name() {
        return part_name;
    }

    public String getPrice() {
        return price;
    }

    public String getPrice_text() {
        return price_text;
    }

    public String getQuantity() {
        return quantity;
    }

    public ArrayList<String> getPictures() {
        return pictures;
    }

    public Boolean getBidding() {
        return bidding;
    }

    public void setBidding(boolean bidding) {
        this.bidding = bidding;
    }
}
