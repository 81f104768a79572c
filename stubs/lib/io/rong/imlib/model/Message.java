// Stand-in for the RongCloud IMLib chat message (a plain bean).
package io.rong.imlib.model;

/**
 * With no setters here, each getter returns null.
 */
public class Message {

    public enum SentStatus {
        SENDING, FAILED, SENT
    }

    private MessageContent content;
    private String extra;
    private String objectName;
    private SentStatus sentStatus;

    public MessageContent getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public String getObjectName() {
        return objectName;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }
}
