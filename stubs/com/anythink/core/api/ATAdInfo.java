// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): the network, placement, revenue and show id of a filled ad.
package com.anythink.core.api;

import java.util.UUID;

public class ATAdInfo {
    private final String networkName;
    private final String networkPlacementId;
    private final Double publisherRevenue;
    private final String showId = UUID.randomUUID().toString();

    public ATAdInfo(String networkName, String networkPlacementId, Double publisherRevenue) {
        this.networkName = networkName;
        this.networkPlacementId = networkPlacementId;
        this.publisherRevenue = publisherRevenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public Double getPublisherRevenue() {
        return publisherRevenue;
    }

    public String getShowId() {
        return showId;
    }

    @Override
    public String toString() {
        return "ATAdInfo{" + networkName + ", " + networkPlacementId + ", " + publisherRevenue + ", " + showId + "}";
    }
}
