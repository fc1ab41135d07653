// Stand-in for Firebase's FirebaseApp (the served Firebase packages can't start in this build, see README):
// one app object, made on the first initializeApp.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
            Log.i("FirebaseApp", "initializeApp");
        }
        return instance;
    }
}
