// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): a splash ad request.
package sg.bigo.ads.api;

public class SplashAdRequest extends AdRequest {
    private final String appName;

    private SplashAdRequest(String slotId, String appName) {
        super(slotId);
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public static class Builder {
        private String slotId;
        private String appName;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public SplashAdRequest build() {
            return new SplashAdRequest(slotId, appName);
        }
    }
}
