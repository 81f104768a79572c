/*
 * Serializable holder for a seller's id, name and avatar, with getters only. offer objects carry
 * one of these for the seller behind each price.
 */
package com.synebex.chelingwang.buyer.bean;

import java.io.Serializable;

/**
 * 卖家
 */
public class seller implements Serializable {
    private String id;
    private String name;
    private String avatar;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
