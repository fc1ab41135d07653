// Stand-in for the Sensors A/B Testing SDK (not served; an outside A/B service): the start options, kept.
package com.sensorsdata.abtest;

import org.json.JSONObject;

public class SensorsABTestConfigOptions {
    public final String url;
    JSONObject customProperties;

    public SensorsABTestConfigOptions(String url) {
        this.url = url;
    }

    public SensorsABTestConfigOptions setCustomProperties(JSONObject properties) {
        customProperties = properties;
        return this;
    }
}
