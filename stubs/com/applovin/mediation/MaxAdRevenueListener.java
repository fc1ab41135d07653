// Stand-in for AppLovin MAX (an ad service, not rebuilt): the revenue callback of a shown ad.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
