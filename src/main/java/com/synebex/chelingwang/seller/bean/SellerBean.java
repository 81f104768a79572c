/*
 * Holds the seller's shop details, region, qualification notes, pictures and review state as
 * parsed from JSON. There are no setters, so the fields are filled only by a parser writing them
 * directly.
 */
package com.synebex.chelingwang.seller.bean;

import java.io.Serializable;

/**
 * The seller's shop and qualification, the data of /seller/info. status: "0" not applied, "1"
 * under review, "2" passed, "-1" denied; status_text says it in words.
 */
public class SellerBean implements Serializable {
    /**
     * The snake_case field names must match the JSON keys exactly, because Gson maps by field
     * name; renaming a field leaves it null after parsing.
     */
    private String company_name;//公司名称
    private String company_phone;
    private String province;
    private String city;
    private String district;
    private String address;
    private String auth_notes;
    private String status;
    private String status_text;
    private Pics auth_pics;
    private String logo;
    private String intro;

    public String getCompany_name() {
        return company_name;
    }

    public String getCompany_phone() {
        return company_phone;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }

    public String getAuth_notes() {
        return auth_notes;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus_text() {
        return status_text;
    }

    public Pics getAuth_pics() {
        return auth_pics;
    }

    public String getLogo() {
        return logo;
    }

    public String getIntro() {
        return intro;
    }
}
