package com.synebex.chelingwang.buyer.purchase.bean;

import java.io.Serializable;

/**
 * The seller's shipment of an order (PurchaseBean.delivery), as the seller fills it in when
 * delivering: carrier, waybill number and contact.
 */
public class Delivery implements Serializable {
    private String company;//物流公司
    private String waybill_no;//物流单号
    private String contact;//联系人
    private String contact_phone;//联系电话

    public String getCompany() {
        return company;
    }

    public String getWaybill_no() {
        return waybill_no;
    }

    public String getContact() {
        return contact;
    }

    public String getContact_phone() {
        return contact_phone;
    }
}
