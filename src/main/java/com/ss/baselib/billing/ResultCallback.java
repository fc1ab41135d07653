/*
 * Single-method callback that reports whether an operation succeeded.
 */
package com.ss.baselib.billing;

public interface ResultCallback {
    void onResult(boolean isSuccess);
}
