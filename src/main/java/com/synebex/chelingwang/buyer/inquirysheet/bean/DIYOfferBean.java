/*
 * Serializable pairing of one seller with the DIY parts that seller offered; InquiryPartBean keeps
 * a list of these as an inquiry's offers, so they travel with it in Intent extras.
 */
package com.synebex.chelingwang.buyer.inquirysheet.bean;

import com.synebex.chelingwang.buyer.bean.seller;

import java.io.Serializable;
import java.util.List;

/**
 * 报价单
 *
 */
public class DIYOfferBean implements Serializable{
    private seller seller;
    private List<DIYPartBean> parts;


    public com.synebex.chelingwang.buyer.bean.seller getSeller() {
        return seller;
    }

    public void setSeller(com.synebex.chelingwang.buyer.bean.seller seller) {
        this.seller = seller;
    }

    public List<DIYPartBean> getParts() {
        return parts;
    }

    public void setParts(List<DIYPartBean> parts) {
        this.parts = parts;
    }
}
