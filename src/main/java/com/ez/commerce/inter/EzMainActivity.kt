/*
 * Hosts the game inside MessagingUnityPlayerActivity and registers itself with AppStatusManager as
 * the main activity. It passes SDK-related events on: initialization of the first activity, the
 * notification permission result, and each touch, which is reported before normal dispatch.
 * MainActivityStarter is the one place that builds and starts the intent for this activity.
 */
package com.ez.commerce.inter

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import app.util.AppStatusManager
import com.ez.commerce.EzCommerceSdk
import com.google.firebase.MessagingUnityPlayerActivity
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.utils.Logger

class EzMainActivity : MessagingUnityPlayerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before initFirstLogicActivity runs, so SDK code and BridgeManager banner
        // calls can already find this activity.
        AppStatusManager.setMainActivity(this)
        EzCommerceSdk.initFirstLogicActivity(this,savedInstanceState);
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1001 is handled. An empty grantResults array, which occurs when the
        // request is interrupted, counts as denied.
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EzCommerceSdk.onNotificationPermissionResult(this,true);
            } else {
                EzCommerceSdk.onNotificationPermissionResult(this,false);
            }
        }
    }

    // SafeDK 触摸检测
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Each touch is reported to DetectTouchUtils before normal dispatch, and the return value
        // comes only from super.
        DetectTouchUtils.activityOnTouch("com.google.firebase.messaging", ev);
        return super.dispatchTouchEvent(ev)
    }

    object MainActivityStarter {
        /**
         * 启动 EzMainActivity
         *
         * 调用 startActivity 前记录 SafeDK 日志
         */
        @JvmStatic
        fun startMainActivity(context: Context) {
            val intent = Intent(context, EzMainActivity::class.java) ?: return
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            context.startActivity(intent)
        }
    }
}
