package com.synebex.chelingwang.extra.bean;

import java.io.Serializable;

/**
 * 消息：one row of GET /messages, handed to MessageDetailActivity as the "message" extra.
 * type names the screen the message leads to (offers, inquiries, finances, seller/denied, ...).
 */
public class MyMessage implements Serializable {
    private String id;
    private From from;
    private String content;
    private String created_at;
    private boolean read;
    private String type;

    public String getId() { return id; }
    public From getFrom() { return from; }
    public String getContent() { return content; }
    public String getCreated_at() { return created_at; }
    public boolean getRead() { return read; }
    public String getType() { return type; }

    /** 发送者 */
    public static class From implements Serializable {
        private String name;

        public String getName() { return name; }
    }
}
