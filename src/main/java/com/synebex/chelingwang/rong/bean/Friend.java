package com.synebex.chelingwang.rong.bean;

import java.io.Serializable;

/**
 * A chat user: a stored friend (FinalDb, String id) or a search result. sortLetters is set locally
 * for the letter index.
 */
public class Friend implements Serializable {
    private String id;
    private String name;
    private String icon;
    private String company;
    private boolean friend;
    private String sortLetters;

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCompany() {
        return company;
    }

    public boolean getFriend() {
        return friend;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
