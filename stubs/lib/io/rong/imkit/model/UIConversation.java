// Stand-in for the RongCloud IMKit conversation-list row (a plain bean).
package io.rong.imkit.model;

import io.rong.imlib.model.MessageContent;

public class UIConversation {

    private MessageContent messageContent;

    public MessageContent getMessageContent() {
        return messageContent;
    }
}
