// Stand-in for AppLovin MAX (an ad service, not rebuilt): the mediation provider names.
package com.applovin.sdk;

public class AppLovinMediationProvider {
    public static final String MAX = "max";
}
