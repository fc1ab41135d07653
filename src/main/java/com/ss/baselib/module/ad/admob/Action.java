/*
 * A callback that takes no arguments and returns nothing, run through execute().
 */
package com.ss.baselib.module.ad.admob;

public interface Action {
    void execute();
}
