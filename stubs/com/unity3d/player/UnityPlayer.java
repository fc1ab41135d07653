// Stand-in for the Unity engine's UnityPlayer (not served; the engine is not rebuilt): a plain FrameLayout
// that hosts no game. Made, it holds the engine's loading view (j) and drops it once the player has started (posted on the
// main thread), as the engine does when its first frame is up. UnitySendMessage keeps and logs each message, so a run or a
// test can read what the app sent to the game.
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** One message sent to a game object. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String arg;

        Message(String gameObject, String method, String arg) {
            this.gameObject = gameObject;
            this.method = method;
            this.arg = arg;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + arg + ")";
        }
    }

    /** Every message sent so far, oldest first. */
    public static final List<Message> sentMessages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) {
        super(context);
        View loadingView = new j(context);
        addView(loadingView);
        new Handler(Looper.getMainLooper()).post(() -> removeView(loadingView));
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Message message = new Message(gameObject, method, arg);
        sentMessages.add(message);
        Log.i("UnityPlayer", "UnitySendMessage " + message);
    }
}
