// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the common part of the ad requests: the slot id.
package sg.bigo.ads.api;

public abstract class AdRequest {
    private final String slotId;

    protected AdRequest(String slotId) {
        this.slotId = slotId;
    }

    public String getSlotId() {
        return slotId;
    }
}
