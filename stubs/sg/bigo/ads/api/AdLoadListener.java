// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the result of a load.
package sg.bigo.ads.api;

public interface AdLoadListener<T> {
    void onAdLoaded(T ad);

    void onError(AdError error);
}
