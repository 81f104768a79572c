/*
 * Data holder for one delivery address: private String fields, each with a getter and setter,
 * filled by Gson from the address list reply and handed between screens as a Serializable extra.
 */
package com.synebex.chelingwang.extra.bean;

import java.io.Serializable;

/**
 * A delivery address of the user (Gson target of the address list and of default_address).
 * is_default is "true" for the one address orders go to.
 */
public class Address implements Serializable {
    /**
     * Sent as address_id when this address is made the default.
     */
    private String id;
    private String name;//收货人
    private String mobile;//收货人电话
    /**
     * province, city and district are shown joined with spaces before the detailed address in the
     * list.
     */
    private String province;
    private String city;
    private String district;
    private String address;//详细地址
    /**
     * Kept as a String; AddressListActivity shows the default tag only when it equals "true".
     */
    private String is_default;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIs_default() {
        return is_default;
    }

    public void setIs_default(String is_default) {
        this.is_default = is_default;
    }
}
