/*
 * Receives Firebase Cloud Messaging callbacks. onMessageReceived logs the message, hands any
 * message with a non-empty data map to handleDataMessage, and logs the notification body when one
 * is present. onNewToken logs the refreshed token and passes it to sendRegistrationToServer. Both
 * callbacks catch every Exception, so nothing propagates out of the service.
 */
package com.ss.baselib.base.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ss.baselib.base.util.LogUtil;

/**
 * FCM推送接收类
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.d(TAG, "received data Message: ");
        try {
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {

                LogUtil.d(TAG, "received data Message: " + remoteMessage.getData());
                handleDataMessage(remoteMessage);
            }

            // Check if message contains a notification payload.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                LogUtil.d(TAG, "Message Notification Body: " + notification.getBody());
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void onNewToken(String token) {
        LogUtil.d(TAG, "Refreshed token: " + token);
        try {
            sendRegistrationToServer(token);
        } catch (Exception exception) {
        }
    }

    private void sendRegistrationToServer(String token) {

    }

    private void handleDataMessage(RemoteMessage message) {

    }
}
