// Stand-in for the RongCloud IMLib 2.x chat client (a chat service, not rebuilt): its callback
// types and status codes.
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.notification.PushNotificationMessage;

public class RongIMClient {

    public enum ErrorCode {
        UNKNOWN
    }

    public static abstract class ConnectCallback {
        /** The token is not accepted; a new one is needed. */
        public abstract void onTokenIncorrect();

        /** userId is the chat user the token belongs to. */
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface ConnectionStatusListener {

        enum ConnectionStatus {
            CONNECTED("connected"),
            DISCONNECTED("disconnected"),
            KICKED_OFFLINE_BY_OTHER_CLIENT("signed in on another device");

            private final String message;

            ConnectionStatus(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }

        void onChanged(ConnectionStatus status);
    }

    public interface OnReceiveMessageListener {
        /** left is the number of messages still to come; true means the message was handled. */
        boolean onReceived(Message message, int left);
    }

    public interface OnReceivePushMessageListener {
        boolean onReceivePushMessage(PushNotificationMessage message);
    }
}
