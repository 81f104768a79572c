/*
 * Holds the signed-in user's profile as plain strings, including numeric and flag values such as
 * trade and is_auth. Only token and chat_token have setters. The other fields are written by tools
 * that set fields directly, not by code in this class.
 */
package com.synebex.chelingwang.comm.user;

/**
 * The signed-in user: the first FinalDb row of this table, filled by Gson from the server's
 * profile; token and chat_token are set locally after login or registration.
 */
public class User {
    private String id;
    private String phone;
    private String phone_full;
    private String show_name;
    private String avatar;
    private String gender;
    private String birthday;
    /**
     * Kept as text; Trade.valueOf takes an int, so the value must be parsed before it can be
     * mapped to a trade.
     */
    private String trade;
    private String pay_pwd_set;
    private String is_auth;
    private String auth_waiting;
    private String realname;
    private String last_login;
    private String money_text;
    /**
     * Session token, sent with requests such as the inquiry form in ShortCutOrderHandler.
     */
    private String token;
    private String chat_token;

    public String getId() { return id; }
    public String getPhone() { return phone; }
    public String getPhone_full() { return phone_full; }
    public String getShow_name() { return show_name; }
    public String getAvatar() { return avatar; }
    public String getGender() { return gender; }
    public String getBirthday() { return birthday; }
    public String getTrade() { return trade; }
    public String getPay_pwd_set() { return pay_pwd_set; }
    public String getIs_auth() { return is_auth; }
    public String getAuth_waiting() { return auth_waiting; }
    public String getRealname() { return realname; }
    public String getLast_login() { return last_login; }
    public String getMoney_text() { return money_text; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getChat_token() { return chat_token; }
    public void setChat_token(String chat_token) { this.chat_token = chat_token; }
}
