/*
 * Gson-mapped server switch rule shaped like AdConfigDTO, with function_module in place of
 * ad_entrance; each field maps to the JSON key named in its annotation.
 */
package com.ss.baselib.base.netConfig;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器配置实体
 */

public class ShotConfigDTO {

    @SerializedName("action")
    private String action;
    /**
     * Boxed Boolean, so an absent key leaves null rather than false.
     */
    @SerializedName("all_medium_activated")
    private Boolean allMediumActivated;
    /**
     * Names the function module this rule belongs to, as sent by the server.
     */
    @SerializedName("function_module")
    private String functionModule;
    /**
     * Both medium lists start empty, so a JSON object without these keys still yields non-null
     * lists; an explicit JSON null replaces them with null.
     */
    @SerializedName("include_medium_activated")
    private List<String> includeMediumActivated = new ArrayList<String>();
    @SerializedName("exclude_medium_activated")
    private List<String> excludeMediumActivated = new ArrayList<String>();

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Boolean getAllMediumActivated() {
        return allMediumActivated;
    }

    public void setAllMediumActivated(Boolean allMediumActivated) {
        this.allMediumActivated = allMediumActivated;
    }

    public String getFunctionModule() {
        return functionModule;
    }

    public void setFunctionModule(String functionModule) {
        this.functionModule = functionModule;
    }

    public List<String> getIncludeMediumActivated() {
        return includeMediumActivated;
    }

    public void setIncludeMediumActivated(List<String> includeMediumActivated) {
        this.includeMediumActivated = includeMediumActivated;
    }

    public List<String> getExcludeMediumActivated() {
        return excludeMediumActivated;
    }

    public void setExcludeMediumActivated(List<String> excludeMediumActivated) {
        this.excludeMediumActivated = excludeMediumActivated;
    }
}
