/*
 * Holds a shop's six certificate and premises picture values as strings, one field per document
 * type, behind plain getters and setters. Setters store whatever they are given, including null,
 * with no checks or conversion. Implementing Serializable lets a Pics object be placed in an
 * Intent extra or Bundle and passed between activities, as the other seller beans are.
 */
package com.synebex.chelingwang.seller.bean;

import java.io.Serializable;

/**
 *证件照
 */

public class Pics implements Serializable {
    private String  pic_business_licence;//营业执照
    private String  pic_organization_code;//机构代码证
    private String  pic_office_certificate;//办公证明
    private String  pic_signboard;//广告牌
    private String  pic_office;//办公场所
    private String  pic_store;//商铺

    public String getPic_business_licence() {
        return pic_business_licence;
    }

    public void setPic_business_licence(String pic_business_licence) {
        this.pic_business_licence = pic_business_licence;
    }

    public String getPic_organization_code() {
        return pic_organization_code;
    }

    public void setPic_organization_code(String pic_organization_code) {
        this.pic_organization_code = pic_organization_code;
    }

    public String getPic_office_certificate() {
        return pic_office_certificate;
    }

    public void setPic_office_certificate(String pic_office_certificate) {
        this.pic_office_certificate = pic_office_certificate;
    }

    public String getPic_signboard() {
        return pic_signboard;
    }

    public void setPic_signboard(String pic_signboard) {
        this.pic_signboard = pic_signboard;
    }

    public String getPic_office() {
        return pic_office;
    }

    public void setPic_office(String pic_office) {
        this.pic_office = pic_office;
    }

    public String getPic_store() {
        return pic_store;
    }

    public void setPic_store(String pic_store) {
        this.pic_store = pic_store;
    }



}
