// Stand-in for Firebase's FirebaseApp (the served Firebase packages can't start in this build, see README):
// keeps the application context it was initialized with.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
            Log.i("FirebaseApp", "initializeApp");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
