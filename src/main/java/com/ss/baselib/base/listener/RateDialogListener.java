package com.ss.baselib.base.listener;

/**
 * Told once how a rating request ended: true when the user rated the app.
 */
public interface RateDialogListener {
    void finish(boolean rated);
}
