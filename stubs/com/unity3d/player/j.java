// Stand-in for the Unity engine's loading view (class com.unity3d.player.j, not served): a plain View that the
// stand-in UnityPlayer holds until the player has started, as the engine holds its own until its first frame is up.
package com.unity3d.player;

import android.content.Context;
import android.view.View;

class j extends View {
    j(Context context) {
        super(context);
    }
}
