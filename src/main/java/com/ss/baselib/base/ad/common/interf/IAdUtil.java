/*
 * Per-platform contract in which every method except initSdk and showDebugger takes an ad type
 * key. getAdTool returns that type's unit, and the unit's own IAdTool methods mirror delayLoad,
 * resetErrorAndLoad and showAd here. The three showAd overloads add an optional host activity and
 * then a view container.
 */
package com.ss.baselib.base.ad.common.interf;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener;

/**
 * The ad units of one platform, by ad type ("open", "reward", "inter", "banner").
 */
public interface IAdUtil {
    IAdTool getAdTool(String adType);

    void initSdk(Context context, boolean onlyInitOpenAd);

    void delayLoad(String adType);

    void resetErrorAndLoad(String adType, Context context);

    boolean isAdReady(String adType);

    boolean isShowingAd(String adType);

    void showDebugger(Activity activity);

    void showAd(String adType, String entrance, RewardAdCloseListener listener);

    void showAd(String adType, String entrance, RewardAdCloseListener listener, Activity activity);

    void showAd(String adType, String entrance, RewardAdCloseListener listener, Activity activity, ViewGroup container);
}
