/*
 * Contract for one ad unit: callers start work with loadAd, delayLoad or resetErrorAndLoad and
 * present it with one of the showAd overloads, whose listener receives the outcome. The on*
 * methods are the entry points for the unit's own lifecycle events, from request and load through
 * pre-show, show, click, revenue and reward to close.
 */
package com.ss.baselib.base.ad.common.interf;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener;

/**
 * One ad unit of a platform (BaseAdTool): its loading, showing and the events it reports.
 */
public interface IAdTool extends IBidding {
    String getName();

    boolean isLoading();

    boolean isLoadError();

    void loadAd(Context context);

    void delayLoad();

    void resetErrorAndLoad(Context context);

    void showAd(String entrance, RewardAdCloseListener adCloseListener);

    void showAd(String entrance, RewardAdCloseListener adCloseListener, Activity activity);

    void showAd(String entrance, RewardAdCloseListener adCloseListener, Activity activity, ViewGroup container);

    void onAdRequest();

    void onAdLoaded();

    void onAdLoadError(String code, String msg);

    void onAdPreShow();

    void onAdShow(String thirdPartyAdId);

    void onAdShowError(String code, String msg);

    void onAdClick();

    void onAdClose();

    void onUploadRevenue(double revenue);

    void onUserReward();
}
