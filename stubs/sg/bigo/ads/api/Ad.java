// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the common part of the ads. A filled ad carries a bid at the stand-in
// price; showing it fires opened, impression, the type's own events and closed on the main thread; it is then used
// up (expired), as after destroy.
package sg.bigo.ads.api;

import sg.bigo.ads.BigoAdSdk;

public abstract class Ad<L extends AdInteractionListener> {
    private final AdBid bid = new AdBid(BigoAdSdk.getStandInPrice());
    protected L listener;
    private boolean expired;

    public void setAdInteractionListener(L listener) {
        this.listener = listener;
    }

    public AdBid getBid() {
        return bid;
    }

    public boolean isExpired() {
        return expired;
    }

    public void destroy() {
        expired = true;
    }

    protected void fireShow(Runnable watched) {
        if (expired) {
            BigoAdSdk.post(() -> {
                if (listener != null) {
                    listener.onAdError(new AdError(2001, "ad expired"));
                }
            });
            return;
        }
        expired = true;
        BigoAdSdk.post(() -> {
            L l = listener;
            if (l == null) {
                return;
            }
            l.onAdOpened();
            l.onAdImpression();
            if (watched != null) {
                watched.run();
            }
            l.onAdClosed();
        });
    }
}
