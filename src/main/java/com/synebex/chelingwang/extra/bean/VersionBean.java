/*
 * Holds the fields of an app version check: update flags, server time, update message and
 * description, and the update URL, each read and written through plain getters and setters. Being
 * Serializable lets an instance pass through Java serialization whole.
 */
package com.synebex.chelingwang.extra.bean;

import java.io.Serializable;

public class VersionBean implements Serializable {
    /**
     * Both update flags are kept as Strings, not booleans, so any test on them has to compare
     * text, and a field never set stays null.
     */
    private String force_update;
    private String need_update;
    private String server_time;
    private String update_description;
    private String update_message;
    private String update_url;

    public String getServer_time() {
        return this.server_time;
    }

    public void setServer_time(String server_time) {
        this.server_time = server_time;
    }

    public String getUpdate_message() {
        return this.update_message;
    }

    public void setUpdate_message(String update_message) {
        this.update_message = update_message;
    }

    public String getNeed_update() {
        return this.need_update;
    }

    public void setNeed_update(String need_update) {
        this.need_update = need_update;
    }

    public String getForce_update() {
        return this.force_update;
    }

    public void setForce_update(String force_update) {
        this.force_update = force_update;
    }

    public String getUpdate_url() {
        return this.update_url;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public String getUpdate_description() {
        return this.update_description;
    }

    public void setUpdate_description(String update_description) {
        this.update_description = update_description;
    }
}
