// Stand-in for the Tenjin attribution SDK (not served): the attribution callback.
package com.tenjin.android;

import java.util.Map;

public interface AttributionInfoCallback {
    void onSuccess(Map<String, String> data);
}
