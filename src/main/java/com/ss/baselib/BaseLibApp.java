/*
 * Application subclass that keeps itself as a process-wide singleton and context, offers
 * main-looper handlers, and hands start-up to NormalLibSdk. onCreate sets the static instance and
 * context before it subscribes to NormalLibSdk's IP info update and calls its init, so code
 * reached from init can already read getInstance and getAppContext. Subclasses supply init data by
 * overriding createSplashCallback, and onResult receives the IP update results.
 */
package com.ss.baselib;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.ss.baselib.base.unity.MessengerHandler;
import com.ss.baselib.mobile.location.IpLocator;

public class BaseLibApp extends Application implements IpLocator.ResultListener {
    public static final String TAG = "BaseLibApp";
    /**
     * Set in onCreate; getInstance and getAppContext return null before Application.onCreate has
     * run.
     */
    private static BaseLibApp instance;
    private static Context appContext;
    /**
     * Created at class load and bound to the main looper, so work posted here runs on the UI
     * thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Keep
    public static MessengerHandler sMessengerHandler = new MessengerHandler(Looper.getMainLooper());

    public static BaseLibApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed through both the AndroidX and the support-library class, once
        // before and once after the base context is attached.
        MultiDex.install(this);
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    // 子类可重写以提供初始化参数
    @Nullable
    protected BaseLibInitData createSplashCallback() {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ss/baselib/BaseLibApp;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        instance = this;
        appContext = this;

        NormalLibSdk initializer = NormalLibSdk.INSTANCE;
        // The subscription is made before init runs, and each update is routed to onResult.
        initializer.getIpInfoUpdate().observeForever(this::onResult);
        // Receives null unless a subclass overrides createSplashCallback.
        initializer.init(this, createSplashCallback());
    }

    @Override
    public void onResult(boolean success) {
    }
}
