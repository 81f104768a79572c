/*
 * Serializable holder for one inquiry's fields as plain strings, plus a list of picture strings.
 * It has no logic beyond getters and setters: nothing is parsed, validated or defaulted, so every
 * field stays null until its setter runs. OfferPartBean embeds one of these.
 */
package com.synebex.chelingwang.seller.quote.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java derives one from the class's shape. Adding, removing or
 * retyping fields makes previously serialized instances unreadable.
 */
public class Inquiry implements Serializable{
	private String expire_time; //购物终止时间
	
	private String id;
	/**
	 * offer_id sits beside id, but no link between the two is checked here.
	 */
	private String offer_id;
	private String buyer_id;
	private String buyer_name; 
	private String buyer_avatar;
	private String address_area; 
	private String inquiry_no; 
	
	private String model_title;  // 型号
	private String vin; // VIN码
	private String brand_logo; // 品牌logo
	private String production_date; // 生产日期
	/**
	 * part_type and part_type_text are set independently, and nothing keeps the code and its text
	 * in step.
	 */
	private String part_type; // 配件类型
	private String part_type_text; //  配件类型 
	
	/**
	 * start_time and expire_time are kept as raw strings, so any date parsing or ordering check is
	 * left to callers.
	 */
	private String start_time; //报价时间
	private String invoice_type_text; //发票类型 
	private String status_text; //报价状态
	private String description; // 配件描述
	private String audio; // 语音描述url
	/**
	 * Kept as text rather than a boolean, so callers must compare string values to tell offered
	 * from not offered.
	 */
	private String offer_status_text; //是否报价
	/**
	 * Null until setPictures runs. The setter stores the caller's list itself, so later changes to
	 * that list show through getPictures.
	 */
	private ArrayList<String> pictures;
	
	public String getExpire_time() {
		return expire_time;
	}
	public void setExpire_time(String expire_time) {
		this.expire_time = expire_time;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOffer_id() {
		return offer_id;
	}
	public void setOffer_id(String offer_id) {
		this.offer_id = offer_id;
	}
	public String getBuyer_id() {
		return buyer_id;
	}
	public void setBuyer_id(String buyer_id) {
		this.buyer_id = buyer_id;
	}
	public String getBuyer_name() {
		return buyer_name;
	}
	public void setBuyer_name(String buyer_name) {
		this.buyer_name = buyer_name;
	}
	public String getAddress_area() {
		return address_area;
	}
	public void setAddress_area(String address_area) {
		this.address_area = address_area;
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
	public String getBrand_logo() {
		return brand_logo;
	}
	public void setBrand_logo(String brand_logo) {
		this.brand_logo = brand_logo;
	}
	public String getProduction_date() {
		return production_date;
	}
	public void setProduction_date(String production_date) {
		this.production_date = production_date;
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
	public String getStatus_text() {
		return status_text;
	}
	public void setStatus_text(String status_text) {
		this.status_text = status_text;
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
	
	
	public ArrayList<String> getPictures() {
		return pictures;
	}
	public void setPictures(ArrayList<String> pictures) {
		this.pictures = pictures;
	}
	public String getOffer_status_text() {
		return offer_status_text;
	}
	public void setOffer_status_text(String offer_status_text) {
		this.offer_status_text = offer_status_text;
	}
	public String getBuyer_avatar() {
		return buyer_avatar;
	}
	public void setBuyer_avatar(String buyer_avatar) {
		this.buyer_avatar = buyer_avatar;
	}
	
	
	
	
}
