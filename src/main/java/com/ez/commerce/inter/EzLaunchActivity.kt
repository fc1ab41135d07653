/*
 * A pass-through launcher. It sets the orientation, discards duplicate launcher intents when the
 * task already has a root, runs EzCommerceSdk.initForLaunchActivity, starts EzMainActivity and
 * finishes at once with transitions suppressed.
 */
package com.ez.commerce.inter

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import app.util.LogUtil
import com.ez.commerce.EzCommerceSdk

class EzLaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Android 8.0 (API 26) 上不指定方向，其他版本固定为竖屏
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }else{
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)

        // 告诉系统不要播放任何过渡动画
        overridePendingTransition(0, 0)

        // 判断是不是点击图标启动
        val intent = intent
        // When the app is already running, tapping the icon can deliver a MAIN/LAUNCHER intent to
        // a new, non-root instance. Finishing here brings back the existing task instead of
        // starting EzMainActivity a second time.
        if (intent != null && !isTaskRoot) {
            val action = intent.action
            // 只有点击图标（LAUNCHER）时，且当前不是根Activity，这是收到的新Intent，直接结束
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                LogUtil.error("EzLaunchActivity","is not task root, finish");
                finish()
                return
            }
        }


        // 执行 SDK 初始化
        EzCommerceSdk.initForLaunchActivity(this,savedInstanceState);

        // 启动主界面
        EzMainActivity.MainActivityStarter.startMainActivity(this)

        // 关闭自己
        overridePendingTransition(0, 0)
        // Once this activity finishes, EzMainActivity is left as the visible screen, and the
        // zero-duration transition call above suppresses the exit animation.
        finish()
    }
}
