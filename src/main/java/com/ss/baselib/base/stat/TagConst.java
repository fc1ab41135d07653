/*
 * Holds shared string constants in two groups: short names such as "admob" or "statistics", and
 * ad-slot names combining a platform with banner, inter, reward or open.
 */
package com.ss.baselib.base.stat;

/**
 * Callers compare or send these values as exact strings, so changing a value changes what is
 * matched or reported.
 */
public class TagConst {
    public final static String ADMOB = "admob";
    public final static String TOPON = "topon";
    public final static String APPLOVIN = "applovin_sdk";
    public final static String BIGO = "bigo_sdk";
    public final static String FIREBASE = "firebase";
    public final static String FB = "fb";
    public final static String EMAIL = "email";
    public final static String CASHOUT = "cash_out";
    public final static String STATISTICS = "statistics";
    public final static String CONFIG = "config";
    public final static String USER_IP = "user_ip";
    public final static String NET_TIME = "net_time";
    public final static String USER = "user_kinfe";
    public final static String TENJIN = "tenjin";
    public final static String SHOT = "shot";
    public final static String Base_Lib = "base_lib";
    /**
     * Unlike the other values, this one is camel-case rather than lowercase with underscores.
     */
    public final static String PLATFORM = "adPlatform";

    public static final String ADMOB_BANNER = "admob_banner";
    public static final String ADMOB_INTER = "admob_inter";
    public static final String ADMOB_REWARD = "admob_reward";
    public static final String ADMOB_OPEN = "admob_open";

    public static final String APPLOVIN_BANNER = "applovin_banner";
    public static final String APPLOVIN_INTER = "applovin_inter";
    public static final String APPLOVIN_REWARD = "applovin_reward";
    public static final String APPLOVIN_OPEN = "applovin_open";

    /**
     * These four values start with "applovin_bigo_", not with the "bigo_sdk" spelling of BIGO
     * above.
     */
    public static final String BIGO_BANNER = "applovin_bigo_banner";
    public static final String BIGO_INTER = "applovin_bigo_inter";
    public static final String BIGO_REWARD = "applovin_bigo_reward";
    public static final String BIGO_OPEN = "applovin_bigo_open";

    public static final String TOPON_BANNER = "topon_banner";
    public static final String TOPON_INTER = "topon_inter";
    public static final String TOPON_REWARD = "topon_reward";
    public static final String TOPON_OPEN = "topon_open";

    /**
     * There is only a banner entry for custom, with no inter, reward or open counterpart.
     */
    public static final String CUSTOM_BANNER = "custom_banner";

    public static final String FEED_BACK = "feed_back";

}
