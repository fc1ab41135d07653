/*
 * Holds the ad ids, SDK keys and switches the library starts with, filled once through the nested
 * Builder and then only read through getters. Every string field starts as "" and each Builder
 * setter turns a null argument into "", so no getter returns null. The Builder creates one
 * instance up front and build hands back that same instance, so a setter called after build still
 * changes the object the caller holds. printConfig logs most of the ids in one line.
 */
package com.ss.baselib;

import com.ss.baselib.base.util.LogUtil;

/**
 * The ids and switches the SDK starts with: from a BaseLibApp subclass, or else from the
 * manifest meta-data (see ProductTool.init). Unset ids are "".
 */
public class BaseLibInitData {
    /**
     * Used only as the log tag of printConfig.
     */
    private static final String TAG = "BaseLibInitData";
    /**
     * Each id defaults to "" until its Builder setter is called.
     */
    private String tenjinApiKey = "";
    private String rewardAdId = "";
    private String interAdId = "";
    private String bannerAdId = "";
    private String openAdId = "";
    private String bigoAppId = "";
    private String bigoRewardAdId = "";
    private String bigoInterAdId = "";
    private String bigoOpenAdId = "";
    private String bigoBannerAdId = "";
    private String admobOpenAdId = "";
    private String admobRewardAdId = "";
    private String admobInterAdId = "";
    private String admobBannerAdId = "";
    private String topOnAppId = "";
    private String topOnAppKey = "";
    private String topOnRewardAdId = "";
    private String topOnInterAdId = "";
    private String topOnOpenAdId = "";
    private String topOnBannerAdId = "";
    private String umpTestDeviceHashedId = "";
    private String shotMs = "";
    /**
     * Ads are on by default; only Builder.adSwitchOn(false) turns this off.
     */
    private boolean adSwitchOn = true;
    /**
     * Starts true; isBannerAutoRefreshEnabled and isBannerRefreshOn both return it, and
     * isBannerRefreshDisabled returns its negation.
     */
    private boolean bannerAutoRefresh = true;
    /**
     * The double, multi and test switches all default to false until their Builder setters set
     * them.
     */
    private boolean doubleBanner = false;
    private boolean multiBanner = false;
    private boolean testAdEnabled = false;

    /**
     * Private, so instances come only from Builder, and every id field keeps its non-null default.
     */
    private BaseLibInitData() {
    }

    /** The Tenjin SDK key (meta-data TenjinApiKey). */
    public String getTenjinAppKey() {
        // Returns the tenjinApiKey field, even though the getter's name says "AppKey".
        return tenjinApiKey;
    }

    public String getRewardAdId() {
        return rewardAdId;
    }

    public String getInterAdId() {
        return interAdId;
    }

    public String getBannerAdId() {
        return bannerAdId;
    }

    public String getOpenAdId() {
        return openAdId;
    }

    public String getBigoAppId() {
        return bigoAppId;
    }

    public String getBigoRewardAdId() {
        return bigoRewardAdId;
    }

    public String getBigoInterAdId() {
        return bigoInterAdId;
    }

    public String getBigoOpenAdId() {
        return bigoOpenAdId;
    }

    public String getBigoBannerAdId() {
        return bigoBannerAdId;
    }

    public String getAdmobOpenAdId() {
        return admobOpenAdId;
    }

    public String getAdmobRewardAdId() {
        return admobRewardAdId;
    }

    public String getAdmobInterAdId() {
        return admobInterAdId;
    }

    public String getAdmobBannerAdId() {
        return admobBannerAdId;
    }

    public String getTopOnAppId() {
        return topOnAppId;
    }

    public String getTopOnAppKey() {
        return topOnAppKey;
    }

    public String getTopOnRewardAdId() {
        return topOnRewardAdId;
    }

    public String getTopOnInterAdId() {
        return topOnInterAdId;
    }

    public String getTopOnOpenAdId() {
        return topOnOpenAdId;
    }

    public String getTopOnBannerAdId() {
        return topOnBannerAdId;
    }

    public String getUmpTestDeviceHashedId() {
        return umpTestDeviceHashedId;
    }

    /** A media source that debug builds store as "shot_ms" at start. */
    public String getShotMs() {
        return shotMs;
    }

    public boolean isAdSwitchOn() {
        return adSwitchOn;
    }

    public boolean isBannerAutoRefreshEnabled() {
        return bannerAutoRefresh;
    }

    /**
     * Same value as isBannerAutoRefreshEnabled.
     */
    public boolean isBannerRefreshOn() {
        return bannerAutoRefresh;
    }

    /**
     * The negation of the two refresh getters above: when auto refresh is on, this returns false.
     */
    public boolean isBannerRefreshDisabled() {
        return !bannerAutoRefresh;
    }

    /**
     * isDoubleBannerEnabled and isBannerDoubleEnabled both return the doubleBanner field.
     */
    public boolean isDoubleBannerEnabled() {
        return doubleBanner;
    }

    public boolean isBannerDoubleEnabled() {
        return doubleBanner;
    }

    /**
     * Returns the multiBanner field set by Builder.multiBanner.
     */
    public boolean getUseMultiBanner() {
        return multiBanner;
    }

    public boolean isTestAdEnabled() {
        return testAdEnabled;
    }

    /**
     * Logs the ids grouped by platform. MAX and AdMob are in reward/inter/banner/open order, Bigo
     * is in reward/inter/open/banner order, and TopOn is in reward/inter/banner/open order after
     * its app id. The TopOn app key and the boolean switches are left out of the log.
     */
    public void printConfig() {
        LogUtil.i(TAG, "tenjinApiKey=" + tenjinApiKey + ", max=" + rewardAdId + "/" + interAdId + "/" + bannerAdId + "/" + openAdId
                + ", bigo=" + bigoAppId + ":" + bigoRewardAdId + "/" + bigoInterAdId + "/" + bigoOpenAdId + "/" + bigoBannerAdId
                + ", admob=" + admobRewardAdId + "/" + admobInterAdId + "/" + admobBannerAdId + "/" + admobOpenAdId
                + ", topOn=" + topOnAppId + ":" + topOnRewardAdId + "/" + topOnInterAdId + "/" + topOnBannerAdId + "/" + topOnOpenAdId
                + ", ump=" + umpTestDeviceHashedId + ", shotMs=" + shotMs);
    }

    /**
     * Every setter returns this so calls can be chained, for example new
     * Builder().rewardAdId(id).adSwitchOn(false).build().
     */
    public static class Builder {
        /**
         * The one object this Builder fills and returns. A Builder never makes a second instance.
         */
        private final BaseLibInitData data = new BaseLibInitData();

        public Builder tenjinApiKey(String tenjinApiKey) {
            // A null argument is stored as "", for example tenjinApiKey(null) leaves
            // getTenjinAppKey() returning "".
            data.tenjinApiKey = tenjinApiKey == null ? "" : tenjinApiKey;
            return this;
        }

        public Builder rewardAdId(String rewardAdId) {
            data.rewardAdId = rewardAdId == null ? "" : rewardAdId;
            return this;
        }

        public Builder interAdId(String interAdId) {
            data.interAdId = interAdId == null ? "" : interAdId;
            return this;
        }

        public Builder bannerAdId(String bannerAdId) {
            data.bannerAdId = bannerAdId == null ? "" : bannerAdId;
            return this;
        }

        public Builder openAdId(String openAdId) {
            data.openAdId = openAdId == null ? "" : openAdId;
            return this;
        }

        public Builder bigoAppId(String bigoAppId) {
            data.bigoAppId = bigoAppId == null ? "" : bigoAppId;
            return this;
        }

        public Builder bigoRewardAdId(String bigoRewardAdId) {
            data.bigoRewardAdId = bigoRewardAdId == null ? "" : bigoRewardAdId;
            return this;
        }

        public Builder bigoInterAdId(String bigoInterAdId) {
            data.bigoInterAdId = bigoInterAdId == null ? "" : bigoInterAdId;
            return this;
        }

        public Builder bigoOpenAdId(String bigoOpenAdId) {
            data.bigoOpenAdId = bigoOpenAdId == null ? "" : bigoOpenAdId;
            return this;
        }

        public Builder bigoBannerAdId(String bigoBannerAdId) {
            data.bigoBannerAdId = bigoBannerAdId == null ? "" : bigoBannerAdId;
            return this;
        }

        public Builder admobOpenAdId(String admobOpenAdId) {
            data.admobOpenAdId = admobOpenAdId == null ? "" : admobOpenAdId;
            return this;
        }

        public Builder admobRewardAdId(String admobRewardAdId) {
            data.admobRewardAdId = admobRewardAdId == null ? "" : admobRewardAdId;
            return this;
        }

        public Builder admobInterAdId(String admobInterAdId) {
            data.admobInterAdId = admobInterAdId == null ? "" : admobInterAdId;
            return this;
        }

        public Builder admobBannerAdId(String admobBannerAdId) {
            data.admobBannerAdId = admobBannerAdId == null ? "" : admobBannerAdId;
            return this;
        }

        public Builder topOnAppId(String topOnAppId) {
            data.topOnAppId = topOnAppId == null ? "" : topOnAppId;
            return this;
        }

        public Builder topOnAppKey(String topOnAppKey) {
            data.topOnAppKey = topOnAppKey == null ? "" : topOnAppKey;
            return this;
        }

        public Builder topOnRewardAdId(String topOnRewardAdId) {
            data.topOnRewardAdId = topOnRewardAdId == null ? "" : topOnRewardAdId;
            return this;
        }

        public Builder topOnInterAdId(String topOnInterAdId) {
            data.topOnInterAdId = topOnInterAdId == null ? "" : topOnInterAdId;
            return this;
        }

        public Builder topOnOpenAdId(String topOnOpenAdId) {
            data.topOnOpenAdId = topOnOpenAdId == null ? "" : topOnOpenAdId;
            return this;
        }

        public Builder topOnBannerAdId(String topOnBannerAdId) {
            data.topOnBannerAdId = topOnBannerAdId == null ? "" : topOnBannerAdId;
            return this;
        }

        public Builder umpTestDeviceHashedId(String umpTestDeviceHashedId) {
            data.umpTestDeviceHashedId = umpTestDeviceHashedId == null ? "" : umpTestDeviceHashedId;
            return this;
        }

        public Builder shotMs(String shotMs) {
            data.shotMs = shotMs == null ? "" : shotMs;
            return this;
        }

        /**
         * Boolean setters store the value as given, so there is no null case to handle.
         */
        public Builder adSwitchOn(boolean adSwitchOn) {
            data.adSwitchOn = adSwitchOn;
            return this;
        }

        public Builder doubleBanner(boolean doubleBanner) {
            data.doubleBanner = doubleBanner;
            return this;
        }

        public Builder multiBanner(boolean multiBanner) {
            data.multiBanner = multiBanner;
            return this;
        }

        public Builder testAdEnabled(boolean testAdEnabled) {
            data.testAdEnabled = testAdEnabled;
            return this;
        }

        /**
         * Returns the same instance on every call, not a copy, so two build() calls on one Builder
         * share state.
         */
        public BaseLibInitData build() {
            return data;
        }
    }
}
