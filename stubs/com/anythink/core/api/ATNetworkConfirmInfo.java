// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): what a network asks the user to confirm before a download.
package com.anythink.core.api;

public class ATNetworkConfirmInfo {
}
