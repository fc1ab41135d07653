package com.ss.baselib.base.ad.common.interf;

/**
 * Events of an app-open ad unit, by platform name.
 */
public interface IOpenAdListener {
    void onAdLoaded(String adPlatform, boolean isSuccess);

    void onAdShow(String adPlatform, boolean isSuccess);

    void onAdClose(String adPlatform);
}
