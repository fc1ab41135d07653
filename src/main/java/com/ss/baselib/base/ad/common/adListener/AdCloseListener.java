package com.ss.baselib.base.ad.common.adListener;

/**
 * Told once when an interstitial ends: whether it was shown.
 */
public interface AdCloseListener {
    void adClose(boolean isAdShow);
}
