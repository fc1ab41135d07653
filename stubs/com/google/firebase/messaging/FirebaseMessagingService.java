// Stand-in for Firebase's FirebaseMessagingService (the served Firebase packages can't start in this build, see README):
// a plain Service whose two callbacks a subclass overrides; it binds to nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
