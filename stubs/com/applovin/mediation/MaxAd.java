// Stand-in for AppLovin MAX (an ad service, not rebuilt): a filled ad. Ads fill from the stand-in network "AppLovin" with revenue 0.0 unless setFillRevenue says otherwise.
package com.applovin.mediation;

public class MaxAd {
    private static volatile double fillRevenue = 0.0;

    /** The revenue of the ads that fill from now on. */
    public static void setFillRevenue(double revenue) {
        fillRevenue = revenue;
    }

    public static double getFillRevenue() {
        return fillRevenue;
    }

    private static volatile boolean filling = true;

    /** Whether the loads from now on fill; false answers them with a no-fill error, as a network with no ad does. */
    public static void setFilling(boolean fill) {
        filling = fill;
    }

    public static boolean isFilling() {
        return filling;
    }

    private static volatile boolean clicking = false;

    /** Whether the user taps the full-screen ads shown from now on (onAdClicked between display and hide). */
    public static void setClicking(boolean click) {
        clicking = click;
    }

    public static boolean isClicking() {
        return clicking;
    }

    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final String placement;

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public double getRevenue() {
        return revenue;
    }

    public String getPlacement() {
        return placement;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format + ", networkName=" + getNetworkName()
                + ", revenue=" + revenue + ", placement=" + placement + ", thirdPartyAdPlacementId=" + adUnitId;
    }
}
