/*
 * Entry activity that prepares assets and Unity, drops duplicate launcher starts, then waits for a
 * consent info update before opening MainActivity. onCreate unzips data.zip, runs
 * delaytoload.startup and UnityUtils.init before super.onCreate, and shows the launch layout. It
 * returns early if shouldFinishDuplicateLaunch has finished it. Otherwise it asks ConsentManager
 * for a consent update, and onConsentInfoUpdated then starts MainActivity without a transition and
 * finishes.
 */
package com.ss.baselib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.example.testida.delaytoload;
import com.example.utils.UnzipAssets;
import com.safedk.android.utils.Logger;
import com.ss.baselib.base.util.LogUtil;
import com.unity.launch.UnityUtils;

public class LaunchActivity extends Activity {
    public static final String TAG = "LaunchActivity";
    /**
     * Set by the first consent callback; any later callback returns early, so MainActivity is
     * started at most once per instance.
     */
    private boolean launchHandled = false;

    private boolean shouldFinishDuplicateLaunch() {
        Intent intent = getIntent();
        if (intent != null) {
            boolean isNotRoot = !this.isTaskRoot();
            String action = intent.getAction();
            // A MAIN/LAUNCHER intent reaching an activity that is not the task root means the task
            // already exists, so this copy finishes instead of running the launch flow again.
            if (isNotRoot && intent.hasCategory("android.intent.category.LAUNCHER") && "android.intent.action.MAIN".equals(action)) {
                LogUtil.e(TAG, "启动launcher的intent，与创建task的intent不一致，中止此次启动");
                finish();
                return true;
            }
        }
        return false;
    }

    private void onConsentInfoUpdated(boolean isConsentRequired, int status, String error) {
        LogUtil.e(TAG, "requestConsentInfoUpdate complete");
        // Guards against the consent callback arriving more than once.
        if (launchHandled) {
            return;
        }

        launchHandled = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivitySafely(this, intent);
        // Zero enter and exit animations, so the switch from the launch screen to MainActivity is
        // not animated.
        this.overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        UnzipAssets.releaseData(this, "data.zip");
        delaytoload.startup(false);
        UnityUtils.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_launch);
        overridePendingTransition(0, 0);

        LogUtil.e(TAG, "LaunchActivity onCreate");
        // Returns before the consent request so a finished duplicate never starts MainActivity.
        if (shouldFinishDuplicateLaunch()) return;

        //请求用户同意信息更新
        ConsentManager consentManager = ConsentManager.INSTANCE;
        // All three callback values are passed through, but onConsentInfoUpdated only logs and
        // checks launchHandled, so consent status or an error does not change where the flow goes.
        consentManager.requestConsentInfoUpdate(this, (b, t, s) -> onConsentInfoUpdated(b, t, s));
    }

    // 记录日志后启动Activity，intent为空时忽略
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored instead of being passed to startActivity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
