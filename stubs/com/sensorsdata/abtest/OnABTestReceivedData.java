// Stand-in for the Sensors A/B Testing SDK (not served; an outside A/B service): the result listener of a fetch.
package com.sensorsdata.abtest;

public interface OnABTestReceivedData<T> {
    void onResult(T result);
}
