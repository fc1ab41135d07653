package com.ss.baselib.base.ad.mediation;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "mediation_config" list: whether a platform serves an ad type, and how many
 * seconds after start-up its first load waits ("-" when the switch is off).
 */
public class MediationConfig {
    @SerializedName("mediation")
    private String mediation;
    @SerializedName("ad_type")
    private String adType;
    @SerializedName("switch")
    private String switchState;
    @SerializedName("lazy_init")
    private String lazyInit;

    public MediationConfig(String mediation, String adType, String switchState, String lazyInit) {
        this.mediation = mediation;
        this.adType = adType;
        this.switchState = switchState;
        this.lazyInit = lazyInit;
    }

    public String getMediation() {
        return mediation;
    }

    public String getAdType() {
        return adType;
    }

    public String getSwitch() {
        return switchState;
    }

    public boolean isSwitchOn() {
        return "on".equals(switchState);
    }

    /** lazy_init in seconds; "-" or any other non-number gives 0. */
    public int getLazyInitSecond() {
        try {
            return Integer.parseInt(lazyInit == null ? "" : lazyInit.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The delay the later-created units (MAX/Bigo inter, MAX open/reward, TopOn) wait: the same lazy_init. */
    public int getLazyInitSecond_2() {
        return getLazyInitSecond();
    }

    @Override
    public String toString() {
        return "MediationConfig{" + mediation + ", " + adType + ", " + switchState + ", " + lazyInit + "}";
    }
}
