// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the events of a shown rewarded video.
package sg.bigo.ads.api;

public interface RewardAdInteractionListener extends AdInteractionListener {
    void onAdRewarded();
}
