/*
 * Gson-mapped rule from the ad-entrance config, saying whether ads at one entrance are on or off
 * for a set of install media. AdConfigManager.isConfigOpen walks per-entrance lists of these
 * rules.
 */
package com.ss.baselib.base.netConfig;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdConfigDTO {

    /**
     * isConfigOpen treats "off", in any letter case, as closed and every other value, null
     * included, as open.
     */
    private String action;
    @SerializedName("ad_entrance")
    private String adEntrance;
    /**
     * Boxed, so a missing key stays null; only Boolean.TRUE makes the rule apply to every medium.
     */
    @SerializedName("all_medium_activated")
    private Boolean  allMediumActivated;
    /**
     * Both medium lists start empty, so a JSON object without these keys still leaves a list to
     * search.
     */
    @SerializedName("include_medium_activated")
    private List<String> includeMediumActivated = new ArrayList<>();
    @SerializedName("exclude_medium_activated")
    private List<String> excludeMediumActivated = new ArrayList<>();

    public String getAction() {
        return action;
    }

    public String getAdEntrance() {
        return adEntrance;
    }

    public Boolean getAllMediumActivated() {
        return allMediumActivated;
    }

    public List<String> getExcludeMediumActivated() {
        return excludeMediumActivated;
    }

    public List<String> getIncludeMediumActivated() {
        return includeMediumActivated;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAdEntrance(String adEntrance) {
        this.adEntrance = adEntrance;
    }

    public void setAllMediumActivated(Boolean allMediumActivated) {
        this.allMediumActivated = allMediumActivated;
    }

    public void setExcludeMediumActivated(List<String> excludeMediumActivated) {
        this.excludeMediumActivated = excludeMediumActivated;
    }

    public void setIncludeMediumActivated(List<String> includeMediumActivated) {
        this.includeMediumActivated = includeMediumActivated;
    }
}
