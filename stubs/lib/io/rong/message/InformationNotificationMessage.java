// Stand-in for the RongCloud information notice message content (a plain bean).
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class InformationNotificationMessage extends MessageContent {

    private String message;

    public String getMessage() {
        return message;
    }
}
