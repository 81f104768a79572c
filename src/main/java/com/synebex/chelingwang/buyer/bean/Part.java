/*
 * Serializable holder for one part of an inquiry together with its sellers' offers, so the whole
 * tree can travel inside an Intent extra. The part's data fields have getters only. isCheck and
 * isShowList are the only fields with setters, so they are the only values callers can change
 * after the object is built.
 */
package com.synebex.chelingwang.buyer.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 询价单配件：one part of an inquiry, with the first sellers' offers for it.
 */
public class Part implements Serializable {
    private String id;
    private String part_name;//配件名称
    private String name;
    private String quantity;//数量
    private String preference;//CRT原厂件 CHP同质件 BRA品牌件
    private String preference_text;
    private String picture;//配件图片
    private String logo;
    private String offered;//报价数
    /**
     * Starts as an empty list, so a part built without offers still returns a list rather than
     * null.
     */
    private ArrayList<offer> offers = new ArrayList<offer>();
    /**
     * Boxed and initialised to false, unlike isShowList, which is a primitive defaulting to false.
     */
    private Boolean isCheck = false;
    private boolean isShowList;

    public String getId() {
        return id;
    }

    public String getPart_name() {
        return part_name;
    }

    public String getName() {
        return name;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getPreference() {
        return preference;
    }

    public String getPreference_text() {
        return preference_text;
    }

    public String getPicture() {
        return picture;
    }

    public String getLogo() {
        return logo;
    }

    public String getOffered() {
        return offered;
    }

    public ArrayList<offer> getOffers() {
        return offers;
    }

    public Boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(Boolean isCheck) {
        this.isCheck = isCheck;
    }

    public boolean getIsShowList() {
        return isShowList;
    }

    public void setIsShowList(boolean isShowList) {
        this.isShowList = isShowList;
    }
}
