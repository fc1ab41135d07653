/*
 * Unity player activity that sets up a full-screen layout, the library's activity context, billing
 * callbacks, network change monitoring and an optional static splash overlay. onCreate gives
 * NormalLibSdk this activity, schedules registerUnityCallbacks one second later on TaskManager's
 * pool, registers the network receiver and calls setupStaticSplash. Billing outcomes are forwarded
 * to the Unity object MainThreadHandler through UnitySendMessage. onDestroy disconnects billing
 * and unregisters the receiver, matching the connect and register done on start-up.
 */
package com.ss.baselib;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.ss.baselib.base.stat.cache.receiver.NetworkChangeReceiver;
import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.TaskManager;
import com.ss.baselib.billing.BillingManager;
import com.ss.baselib.billing.DisburseEntitlementsListener;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends MessagingUnityPlayerActivity {

    /**
     * The splash is added over the Unity view only when AppUtils reports the meta-data flag
     * ShowStaticSplashScreen as true. It is taken down once a child of the watched class is
     * removed from mUnityPlayer.
     */
    private void setupStaticSplash() {
        if (!AppUtils.getAppMetaDataBoolean(this, "ShowStaticSplashScreen")) return;

        // The layout is resolved by name at run time rather than through R; getIdentifier returns
        // 0 when no such layout exists.
        int layoutId = getResources().getIdentifier("screen_static_splash", "layout", this.getPackageName());
        FrameLayout splashView = (FrameLayout) View.inflate(this, layoutId, null);
        mUnityPlayer.addView(splashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Class<?> targetClass = null;
        try {
            // If this class cannot be loaded, watchedClass stays null and the listener below never
            // removes the splash.
            targetClass = Class.forName("com.unity3d.player.j");
        } catch (Exception ignored) {
        }

        final Class<?> watchedClass = targetClass;
        mUnityPlayer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            //当View中所包含的子View被删除时调用
            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (watchedClass == null || !watchedClass.isInstance(child)) {
                    return;
                }
                // The listener is cleared before the splash is removed, so removal happens once
                // and later hierarchy changes are no longer watched.
                mUnityPlayer.setOnHierarchyChangeListener(null);
                mUnityPlayer.removeView(splashView);
            }

            @Override
            public void onChildViewAdded(View parent, View child) {

            }
        });

    }

    private void registerUnityCallbacks() {
        // Both billing callbacks become Unity messages: a cancel sends an empty string, and an
        // entitlement sends the SKU as the argument.
        BillingManager.INSTANCE.connect(new DisburseEntitlementsListener() {
            @Override
            public void onUserCancel() {
                UnityPlayer.UnitySendMessage("MainThreadHandler", "onUserCancel", "");
            }

            @Override
            public void onDisburseEntitlements(@NonNull String sku) {
                UnityPlayer.UnitySendMessage("MainThreadHandler", "onDisburseEntitlements", sku);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is laid out under the system bars with navigation hidden; LAYOUT_STABLE keeps
        // the insets fixed as the bars show and hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        //准备活动Activity
        NormalLibSdk.setAndroidContext(this);
        NormalLibSdk.initWhenFirstActivityVisible();
        // With a 1000 ms delay, billing callbacks are not connected during the first second after
        // onCreate.
        TaskManager.execThreadPoolTaskDelay(() -> registerUnityCallbacks(), 1000L);

        NetworkChangeReceiver.Companion.registerReceiver(this);
        setupStaticSplash();
    }

    @Override
    protected void onDestroy() {
        // Billing is disconnected before super.onDestroy, and the network receiver is unregistered
        // after it.
        BillingManager.INSTANCE.disconnect();
        super.onDestroy();
        NetworkChangeReceiver.Companion.unRegisterReceiver(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is reported to DetectTouchUtils first; the return value comes only from the
        // normal dispatch.
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", ev);
        return super.dispatchTouchEvent(ev);
    }
}
