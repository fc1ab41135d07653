// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the start state of one mediation adapter.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
