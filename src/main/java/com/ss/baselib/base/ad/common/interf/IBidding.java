package com.ss.baselib.base.ad.common.interf;

/**
 * One loaded (or loading) ad of a platform, as the mediation compares it: its readiness and the
 * revenue it would bring.
 */
public interface IBidding {
    /** Whether an ad is ready, without starting a load. */
    boolean checkIsAdReadyNoLoad();

    /** Whether an ad is ready; a tool that has none starts a load. */
    boolean isAdReady();

    boolean isShowing();

    String getNetwork();

    double getRevenue();

    String getStatisticAdType();

    void destroy();

    void loadAdByDestroy(String entrance);

    /** Reads the network and revenue of the loaded ad again. */
    void retrieveAdInfo();
}
