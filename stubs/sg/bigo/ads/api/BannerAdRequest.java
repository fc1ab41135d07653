// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): a banner ad request.
package sg.bigo.ads.api;

public class BannerAdRequest extends AdRequest {
    private final AdSize[] adSizes;

    private BannerAdRequest(String slotId, AdSize[] adSizes) {
        super(slotId);
        this.adSizes = adSizes;
    }

    public AdSize[] getAdSizes() {
        return adSizes;
    }

    public static class Builder {
        private String slotId;
        private AdSize[] adSizes = {AdSize.BANNER};

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withAdSizes(AdSize... adSizes) {
            this.adSizes = adSizes;
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(slotId, adSizes);
        }
    }
}
