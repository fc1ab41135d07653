/*
 * Static entry points for interstitial and reward ad closing, each taking a from-Unity flag, a
 * show-entrance key and a matching close listener.
 */
package com.ss.baselib.base.unity;

import com.ss.baselib.base.ad.common.adListener.AdCloseListener;
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener;

public final class AdCloseHelper {

    // Intentionally empty.
    public static void onRewardAdClose(boolean isFromUnity, String showEntranceKey, RewardAdCloseListener adCloseListener) {

    }


    public static void onAdClose(boolean isFromUnity, String showEntranceKey, AdCloseListener adCloseListener) {

    }
}
