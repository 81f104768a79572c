/*
 * Serializable record of one buyer inquiry, filled when HistoryFragment has Gson map each element
 * of the response's data array onto it. Field names must therefore match the JSON keys exactly,
 * underscores included. The fragment reads it to draw a row and passes the whole object as the
 * "inquiry" Intent extra, which serializes the nested offers, parts and pictures along with it.
 * Every value, times and counts included, is kept as the raw string the server sent.
 */
package com.synebex.chelingwang.buyer.inquirysheet.bean;

import com.synebex.chelingwang.buyer.bean.Part;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 询价单
 *
 */
public class InquiryPartBean implements Serializable{
    /**
     * No field has a default, so any key missing from the JSON leaves its field null;
     * HistoryFragment calls equals on part_type and offering, so those two must be present.
     */
    private String id;
    private String inquiry_no;
    private String audio;
    private String brand_logo;
    private String model_title;
    private String vin;
    /**
     * Drives layout and navigation in HistoryFragment: "DIY" selects the description-and-logo row
     * and the DIY detail screen, while "NEW" and "OLD" choose the grade label in the nested part
     * list.
     */
    private String part_type;
    private String part_type_text;
    private String invoice_type_text;
    private String start_time;
    private String description;
    private String production_date;
    /**
     * HistoryFragment compares this with "0": "0" shows that there are no offers yet, and any
     * other value shows that offers exist.
     */
    private String offering;
    private String offered;
    private String expire_time;
    public String getOffering() {
        return offering;
    }

    public void setOffering(String offering) {
        this.offering = offering;
    }

    private String status_text;

    public String getProduction_date() {
        return production_date;
    }

    public void setProduction_date(String production_date) {
        this.production_date = production_date;
    }
    public ArrayList<String> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<String> pictures) {
        this.pictures = pictures;
    }

    public ArrayList<DIYOfferBean> getOffers() {
        return offers;
    }

    public void setOffers(ArrayList<DIYOfferBean> offers) {
        this.offers = offers;
    }

    /**
     * Offers grouped per seller; because this bean goes into an Intent as Serializable, each
     * element must stay serializable as well.
     */
    private ArrayList<DIYOfferBean> offers;

    private ArrayList<String> pictures;
    public String getStatus_text() {
        return status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInquiry_no() {
        return inquiry_no;
    }

    public void setInquiry_no(String inquiry_no) {
        this.inquiry_no = inquiry_no;
    }

    public String getModel_title() {
        return model_title;
    }

    public void setModel_title(String model_title) {
        this.model_title = model_title;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getPart_type() {
        return part_type;
    }

    public void setPart_type(String part_type) {
        this.part_type = part_type;
    }

    public String getPart_type_text() {
        return part_type_text;
    }

    public void setPart_type_text(String part_type_text) {
        this.part_type_text = part_type_text;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getInvoice_type_text() {
        return invoice_type_text;
    }

    public void setInvoice_type_text(String invoice_type_text) {
        this.invoice_type_text = invoice_type_text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getBrand_logo() {
        return brand_logo;
    }

    public void setBrand_logo(String brand_logo) {
        this.brand_logo = brand_logo;
    }

    public String getOffered() {
        return offered;
    }

    public void setOffered(String offered) {
        this.offered = offered;
    }
    /**
     * Line items shown in the nested part list for non-DIY rows; that adapter calls size() on this
     * list, so those rows need it non-null.
     */
    private ArrayList<Part> parts;

    public ArrayList<Part> getParts() {
        return parts;
    }

    public void setParts(ArrayList<Part> parts) {
        this.parts = parts;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }
}
