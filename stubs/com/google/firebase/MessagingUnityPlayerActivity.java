// Stand-in for the Firebase Unity SDK's MessagingUnityPlayerActivity (not served): the Unity activity stand-in, unchanged.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
