// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the events of a shown ad.
package sg.bigo.ads.api;

public interface AdInteractionListener {
    void onAdImpression();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdError(AdError error);
}
