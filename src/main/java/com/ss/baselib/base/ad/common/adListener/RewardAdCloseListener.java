package com.ss.baselib.base.ad.common.adListener;

/**
 * Told once when a full-screen ad ends: whether it was shown, and the rewards earned (0 or 1).
 */
public interface RewardAdCloseListener {
    void adClose(boolean isAdShow, int rewardCount);
}
