package com.ss.baselib.base.ad.common.interf;

/**
 * What a caller wants when no ad is ready at once: whether to wait for one (how long, behind a
 * loading dialog or not) and whether it still wants the ad while waiting.
 */
public interface IShowAdCallback {
    boolean needWaitAdLoad();

    boolean shouldShowAd();

    boolean shouldShowLoadingDlg();

    /** Milliseconds to wait for an ad. */
    long getWaitTime();
}
