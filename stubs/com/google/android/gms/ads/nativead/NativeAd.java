// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a native ad (never loaded here; only its type is checked).
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.ResponseInfo;

public abstract class NativeAd {
    public abstract ResponseInfo getResponseInfo();
}
