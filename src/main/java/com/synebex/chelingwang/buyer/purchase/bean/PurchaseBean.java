/*
 * Holds one purchase order as plain fields: ids and order numbers, buyer and seller details,
 * vehicle data, raw and display-text pairs for amount, status, part type and invoice type, several
 * times, and nested delivery, part and comment objects. Every scalar is kept as a String, so any
 * parsing of numbers, flags or dates is left to the code that reads them. The class implements
 * Serializable, so an order can be written out whole. That works only when the Delivery, OfferPart
 * and Comment objects it holds can be serialized too. Nothing is validated or defaulted, and unset
 * fields stay null.
 */
package com.synebex.chelingwang.buyer.purchase.bean;

import com.synebex.chelingwang.seller.quote.bean.OfferPart;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so the Java runtime derives one from the class shape. Adding,
 * removing or retyping a field changes it, and serialized forms written before the change no
 * longer match.
 */
public class PurchaseBean implements Serializable {
    private String id;//订单id
    private String order_no;//订单号
    private String offer_no;//报价单号
    private String buyer_id;//买家id
    private String buyer_name;//买家
    /**
     * buyer_good, buyer_commented and seller_commented hold flags as text. This class gives their
     * values no meaning, so each reader must agree on what they contain and must handle null.
     */
    private String buyer_good;//是否好评
    private String seller_id;//卖家id
    private String seller_name;//卖家
    private String seller_avatar;//卖家头像
    private String model_title;//车型
    private String brand_logo;//品牌logo
    /**
     * Amount fields come in pairs: amount and amount_org hold raw values, and the _text fields
     * hold the strings to show. The setters never keep a pair in step, so whoever fills the bean
     * must set both halves.
     */
    private String amount;//金额
    private String amount_text;//金额文本
    private String part_type;//配件类型
    private String buyer_commented;//买家是否已评论
    private String seller_commented;//卖家是否已评论
    /**
     * status and status_text are stored independently, like the amount pairs. Changing the status
     * with setStatus leaves the old label in status_text until setStatus_text is called as well.
     */
    private String status;//订单状态
    private String status_text;//订单状态文本
    private String vin;//vin号
    /**
     * production_date, receive_time, auto_recv_time and created_at are kept as unparsed strings.
     * No format is checked here, so a caller that compares or formats them must parse them and
     * handle null.
     */
    private String production_date;//车辆生产日期
    private String part_type_text;//配件类型文本
    private String amount_org;//原价
    private String amount_org_text;//原价文本
    /**
     * quantity is text as well. A caller that needs a count must parse it itself and decide what
     * to do with null or non-numeric values.
     */
    private String quantity;//数量
    private String returned_amount;//退款金额
    private String address;//收货人地址
    /**
     * invoice_type and invoice_type_text form another raw and label pair with no link between
     * them. invoice_title sits beside them as free text.
     */
    private String invoice_type;//发票类型
    private String invoice_type_text;//发票类型文本
    private String invoice_title;//发票抬头
    private String receive_time;//确认收货时间
    private String auto_recv_time;//自动收货时间
    private String cancel_reason;//退单原因
    private String created_at;//创建时间
    /**
     * delivery_time is separate from the Delivery object below. Neither one is derived from the
     * other, so they can disagree.
     */
    private String delivery_time;
    /**
     * Stays null until setDelivery is called, so callers must check it before reading its fields.
     */
    private Delivery delivery;//物流信息对象
    /**
     * Lists are held by reference: setParts and setComments store the list that is passed in, and
     * the getters return that same list. Changes made through either side show in the bean.
     */
    private ArrayList<OfferPart> parts;//配件信息列表
    private ArrayList<Comment> comments;//评论列表
    private String buyer_avatar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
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

    public String getModel_title() {
        return model_title;
    }

    public void setModel_title(String model_title) {
        this.model_title = model_title;
    }

    public String getBrand_logo() {
        return brand_logo;
    }

    public void setBrand_logo(String brand_logo) {
        this.brand_logo = brand_logo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount_text() {
        return amount_text;
    }

    public void setAmount_text(String amount_text) {
        this.amount_text = amount_text;
    }

    public String getPart_type() {
        return part_type;
    }

    public void setPart_type(String part_type) {
        this.part_type = part_type;
    }

    public String getBuyer_commented() {
        return buyer_commented;
    }

    public void setBuyer_commented(String buyer_commented) {
        this.buyer_commented = buyer_commented;
    }

    public String getSeller_commented() {
        return seller_commented;
    }

    public void setSeller_commented(String seller_commented) {
        this.seller_commented = seller_commented;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus_text() {
        return status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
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

    public String getAmount_org() {
        return amount_org;
    }

    public void setAmount_org(String amount_org) {
        this.amount_org = amount_org;
    }

    public String getAmount_org_text() {
        return amount_org_text;
    }

    public void setAmount_org_text(String amount_org_text) {
        this.amount_org_text = amount_org_text;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getReturned_amount() {
        return returned_amount;
    }

    public void setReturned_amount(String returned_amount) {
        this.returned_amount = returned_amount;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(String invoice_type) {
        this.invoice_type = invoice_type;
    }

    public String getInvoice_type_text() {
        return invoice_type_text;
    }

    public void setInvoice_type_text(String invoice_type_text) {
        this.invoice_type_text = invoice_type_text;
    }

    public String getInvoice_title() {
        return invoice_title;
    }

    public void setInvoice_title(String invoice_title) {
        this.invoice_title = invoice_title;
    }

    public String getReceive_time() {
        return receive_time;
    }

    public void setReceive_time(String receive_time) {
        this.receive_time = receive_time;
    }

    public String getAuto_recv_time() {
        return auto_recv_time;
    }

    public void setAuto_recv_time(String auto_recv_time) {
        this.auto_recv_time = auto_recv_time;
    }

    public String getCancel_reason() {
        return cancel_reason;
    }

    public void setCancel_reason(String cancel_reason) {
        this.cancel_reason = cancel_reason;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getDelivery_time() {
        return delivery_time;
    }

    public void setDelivery_time(String delivery_time) {
        this.delivery_time = delivery_time;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    /**
     * Returns null until setParts has been called, so callers that index into it must check it
     * first.
     */
    public ArrayList<OfferPart> getParts() {
        return parts;
    }

    /**
     * No copy is made. A caller that later clears or reuses its list also changes this order's
     * parts.
     */
    public void setParts(ArrayList<OfferPart> parts) {
        this.parts = parts;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    /**
     * Stores the given list itself, under the same reference rules as setParts.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public String getBuyer_avatar() {
        return buyer_avatar;
    }

    public void setBuyer_avatar(String buyer_avatar) {
        this.buyer_avatar = buyer_avatar;
    }
}
