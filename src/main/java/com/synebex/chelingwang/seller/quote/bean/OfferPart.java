/*
 * Serializable row describing one part, used as the element type of both part lists in
 * OfferPartBean. All prices and quantities are strings, so arithmetic and formatting belong to
 * callers. The only defaulted field is isBidding, which starts at false.
 */
package com.synebex.chelingwang.seller.quote.bean;

import com.synebex.chelingwang.buyer.bean.offer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * If the offer type is not Serializable, serializing an instance whose offers field is non-null
 * throws NotSerializableException.
 */
public class OfferPart implements Serializable{
	private String id;//	配件id
	private String name;//	配件名称
	private String logo;//	配件logo
	private String part_id;//	询价单配件列表该参数返回该询价单下配件的id
	private String part_name;//	询价单配件列表该参数返回询价单下配件的名称
	private String part_picture;// 询价单配件列表 该参数返回询价单下配件的图片
	/**
	 * 询价单配件列表和报价单配件列表都参返回该参数
	 */
	private String price;//	配件价格
	
	/**
	 * 询价配件列表返回该参数
	 */
	private String quantity;//	数量
	private String preference;//	优惠索引ID
	private String preference_text;//	优惠文字描述
	private ArrayList<String> pictures;
	private String price_text;
	
	/**
	 * 报价单配件列表返回	
	 */
	private String offered_price;//	报价单配件列表该参数返回报价单中配件的报价单价
	/**
	 * 报价单配件列表该参数返回是否点击修改，如果点击修改，则该参数为true。如果没有点击修改，则该参数为false
	 */
	private Boolean isBidding=false;
	
	/**
	 * 返回报价单配件列表
	 */
	private String picture;//	该参数返回为selectData.picture 中第一张
	private String offered;//	报价状态
	private String notes;//	报价单备注
	/**
	 * Holds a single offer object, unlike OfferPartBean.offers, which is a list of OfferPart.
	 */
	private offer offers;
	
	
	
	
	/**
	 * Returns the stored list reference; callers that change it change this object.
	 */
	public ArrayList<String> getPictures() {
		return pictures;
	}
	public void setPictures(ArrayList<String> pictures) {
		this.pictures = pictures;
	}
	public String getPrice_text() {
		return price_text;
	}
	public void setPrice_text(String price_text) {
		this.price_text = price_text;
	}
	public String getPart_picture() {
		return part_picture;
	}
	public void setPart_picture(String part_picture) {
		this.part_picture = part_picture;
	}
	public String getOffered_price() {
		return offered_price;
	}
	public void setOffered_price(String offered_price) {
		this.offered_price = offered_price;
	}
	public String getPart_id() {
		return part_id;
	}
	public void setPart_id(String part_id) {
		this.part_id = part_id;
	}
	public Boolean getIsBidding() {
		return isBidding;
	}
	public void setIsBidding(Boolean isBidding) {
		this.isBidding = isBidding;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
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
	public String getQuantity() {
		return quantity;
	}
	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
	public String getPreference() {
		return preference;
	}
	public void setPreference(String preference) {
		this.preference = preference;
	}
	public String getPart_name() {
		return part_name;
	}
	public void setPart_name(String part_name) {
		this.part_name = part_name;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public String getOffered() {
		return offered;
	}
	public void setOffered(String offered) {
		this.offered = offered;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public offer getOffers() {
		return offers;
	}
	public void setOffers(offer offers) {
		this.offers = offers;
	}
	public String getPreference_text() {
		return preference_text;
	}
	public void setPreference_text(String preference_text) {
		this.preference_text = preference_text;
	}
	
	
	
	
}
