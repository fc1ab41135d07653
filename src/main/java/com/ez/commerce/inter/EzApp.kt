/*
 * Application base that hands itself to EzCommerceSdk in attachBaseContext and then initializes
 * the SDK with DefaultSdkConfig in onCreate. Both overrides are final, so subclasses cannot skip
 * or reorder these steps.
 */
package com.ez.commerce.inter

import android.app.Application
import android.content.Context
import com.ez.commerce.EzCommerceSdk
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import sdkconfig.DefaultSdkConfig

open class EzApp : Application() {
    final override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        EzCommerceSdk.attachBaseContext(this)
    }

    final override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ez/commerce/inter/EzApp;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        EzCommerceSdk.init(this, DefaultSdkConfig());
    }
}
