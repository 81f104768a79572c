package com.synebex.chelingwang.seller.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A car brand, or a model chosen from it: id, name, logo path and the letter it is sorted under.
 * A brand from /cars/brands also carries its factories.
 */
public class CarBean implements Serializable {
    private String id;
    private String name;
    private String logo;
    private String sortLetters;
    private List<FactoriesBean> factories;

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

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public List<FactoriesBean> getFactories() {
        return factories;
    }
}
