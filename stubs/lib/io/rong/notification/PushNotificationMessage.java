// Stand-in for the RongCloud push notification of a chat message.
package io.rong.notification;

public class PushNotificationMessage {
}
