/*
 * Serializable bean for one offer. It combines flat copies of inquiry details (model, VIN, part
 * type, dates), an embedded Inquiry, and two OfferPart lists. The parts list is kept apart from
 * the offers list. Several fields, such as vin, model_title, expire_time and status_text, exist
 * both here and in Inquiry. Nothing here keeps the two copies in step, so each side holds whatever
 * its setter was given.
 */
package com.synebex.chelingwang.seller.quote.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializing this also serializes the nested Inquiry and every OfferPart, so each of them must
 * stay serializable. No serialVersionUID is declared, so any field change breaks reading older
 * serialized data.
 */
public class OfferPartBean implements Serializable{
	private String id; // offer id
	private String offer_no; // offer no
	private String buyer_id;
	private String buyer_name;  
	private String buyer_good;
	private String model_title;  // 型号
	private String vin; // VIN码
	private String part_type; // 配件类型
	private String production_date; // 生产日期
	private String part_type_text; //  配件类型 真 
	private String start_time; //报价时间
	private String invoice_type_text; //发票类型 
	private String description; // 配件描述
	private String audio; // 语音描述url
	private String brand_logo; // 品牌logo
	/**
	 * A single string for the whole offer, separate from the per-part offered field in OfferPart.
	 */
	private String offered; //配件报价单价
	private Inquiry inquiry; //询价单对象
	/**
	 * parts and offers are separate lists, both null until set. Setters keep the caller's
	 * ArrayList rather than copying it.
	 */
	private ArrayList<OfferPart> parts;// 询价单配件列表
	private ArrayList<OfferPart> offers;// 报价单配件列表
	/**
	 * Already text, so no total is computed from offers here. It can disagree with the sum of the
	 * parts' prices.
	 */
	private String amount_text; //总报价
	private String status_text; //报价单状态
	/**
	 * Seller fields mirror the buyer fields above and are just as unchecked; an offer can carry
	 * both sets at once.
	 */
	private String seller_id;
	private String seller_name;  
	private String seller_avatar;
	/**
	 * Also present in Inquiry. The two values are independent fields, and this one is not copied
	 * from inquiry.
	 */
	private String expire_time;
	
	
	
	
	
	
	public String getExpire_time() {
		return expire_time;
	}
	public void setExpire_time(String expire_time) {
		this.expire_time = expire_time;
	}
	public String getAmount_text() {
		return amount_text;
	}
	public void setAmount_text(String amount_text) {
		this.amount_text = amount_text;
	}
	public String getStatus_text() {
		return status_text;
	}
	public void setStatus_text(String status_text) {
		this.status_text = status_text;
	}
	public ArrayList<OfferPart> getOffers() {
		return offers;
	}
	public void setOffers(ArrayList<OfferPart> offers) {
		this.offers = offers;
	}
	public Inquiry getInquiry() {
		return inquiry;
	}
	/**
	 * Stores the given Inquiry reference. Edits made through getInquiry() change the same object
	 * that was passed in.
	 */
	public void setInquiry(Inquiry inquiry) {
		this.inquiry = inquiry;
	}
	public ArrayList<OfferPart> getParts() {
		return parts;
	}
	public void setParts(ArrayList<OfferPart> parts) {
		this.parts = parts;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOffer_no() {
		return offer_no;
	}
	public void setOffer_no(String offer_no) {
		this.offer_no = offer_no;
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
	public String getBuyer_good() {
		return buyer_good;
	}
	public void setBuyer_good(String buyer_good) {
		this.buyer_good = buyer_good;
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
	public String getProduction_date() {
		return production_date;
	}
	public void setProduction_date(String production_date) {
		this.production_date = production_date;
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
	public String getSeller_id() {
		return seller_id;
	}
	public void setSeller_id(String seller_id) {
		this.seller_id = seller_id;
	}
	public String getSeller_name() {
		return seller_name;
	}
	public void setSeller_name(String seller_name) {
		this.seller_name = seller_name;
	}
	public String getSeller_avatar() {
		return seller_avatar;
	}
	public void setSeller_avatar(String seller_avatar) {
		this.seller_avatar = seller_avatar;
	}
	
	
}
