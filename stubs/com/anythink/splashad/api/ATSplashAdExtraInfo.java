// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): how a splash ad was dismissed.
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
