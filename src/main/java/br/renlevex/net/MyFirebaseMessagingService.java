/*
 * Turns each incoming push message into a local notification built from the data payload's "title"
 * and "message" values and an id from NetUtils.generateId; any failure is silently dropped.
 */
package br.renlevex.net;

import br.renlevex.net.api.NetUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try {
            NetUtils.showNotification(this, NetUtils.generateId(4), remoteMessage.getData().get("title"), remoteMessage.getData().get("message"), "", "notes");
        } catch (Exception err) {
        }
    }
}
