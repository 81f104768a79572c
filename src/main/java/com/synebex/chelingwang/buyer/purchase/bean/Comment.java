package com.synebex.chelingwang.buyer.purchase.bean;

import java.io.Serializable;

/**
 * One review of an order (PurchaseBean.comments), by the buyer or the seller. good is "1" for a
 * good review and "0" for a bad one.
 */
public class Comment implements Serializable {
    private String name;//评价人
    private String good;//是否好评
    private String content;//评价内容

    public String getName() {
        return name;
    }

    public String getGood() {
        return good;
    }

    public String getContent() {
        return content;
    }
}
