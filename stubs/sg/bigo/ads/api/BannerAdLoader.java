// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): loads BannerAds (see AdLoader).
package sg.bigo.ads.api;

public class BannerAdLoader extends AdLoader<BannerAd, BannerAdRequest> {
    private BannerAdLoader(AdLoadListener<BannerAd> listener) {
        super(listener);
    }

    @Override
    protected BannerAd create(BannerAdRequest request) {
        return new BannerAd(request);
    }

    public static class Builder {
        private AdLoadListener<BannerAd> listener;

        public Builder withAdLoadListener(AdLoadListener<BannerAd> listener) {
            this.listener = listener;
            return this;
        }

        public BannerAdLoader build() {
            return new BannerAdLoader(listener);
        }
    }
}
