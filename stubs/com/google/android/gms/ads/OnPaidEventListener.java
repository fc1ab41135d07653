// Stand-in for Google Mobile Ads (an ad service, not rebuilt): told what a shown ad paid.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
