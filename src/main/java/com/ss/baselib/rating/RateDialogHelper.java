/*
 * Decides whether to show the rating dialog. It runs stored-preference and device checks in a
 * fixed order and stops at the first that fails. Every refusal calls listener.finish(false) when a
 * listener is given and returns false. Only when all checks pass is a RateDialog built with the
 * listener and shown, returning true. Neither method writes the preferences it reads.
 */
package com.ss.baselib.rating;

import android.content.Context;

import com.ss.baselib.BaseLibApp;
import com.ss.baselib.base.listener.RateDialogListener;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.stat.util.Machine;
import com.ss.baselib.base.stat.util.PackageUtil;
import com.ss.baselib.feature.dialog.rate.RateDialog;

public class RateDialogHelper {
    public static boolean showRateDialog(Context context, RateDialogListener listener) {
        // A missing key counts as true, so a fresh install passes this check.
        boolean shouldShow = SharedPreferencesDataManager.getInstance().getBoolean("key_rate_should_show", true);
        if(!shouldShow) {
            if(listener != null) listener.finish(false);
            return false;
        }
        int rateCount = SharedPreferencesDataManager.getInstance().getInt("key_rate_show_times", 0);
        // Counts 0 and 1 pass; at 2 or more the dialog is refused.
        if (rateCount >= 2) {
            if(listener != null) listener.finish(false);
            return false;
        }
        long t = SharedPreferencesDataManager.getInstance().getLong("key_rate_pre_show_time", 0);
        // Requires a 3,600,000 ms gap since the stored time; e.g. a last show 1,800,000 ms ago
        // refuses. With no stored time t is 0, so the gap is the whole clock value and passes.
        if (System.currentTimeMillis() - t < 60*60*1000) {
            if(listener != null) listener.finish(false);
            return false;
        }
        if(!Machine.isNetworkOK(BaseLibApp.getAppContext())) {
            if(listener != null) listener.finish(false);
            return false;
        }
        if (!PackageUtil.isExistGoogleMarket(BaseLibApp.getAppContext())){
            if(listener != null) listener.finish(false);
            return false;
        }
        RateDialog dialog = new RateDialog(context, listener);
        dialog.show();

        return true;
    }

    /**
     * 弱化版评分
     * 大部分规则沿用旧版 只在评分次数这里放宽限制
     */
    public static boolean tryShowRateDialogLoose(Context context, RateDialogListener listener) {
        boolean shouldShow = SharedPreferencesDataManager.getInstance().getBoolean("key_rate_should_show", true);
        if(!shouldShow) {
            if(listener != null) listener.finish(false);
            return false;
        }
        int rateCount = SharedPreferencesDataManager.getInstance().getInt("key_rate_show_times", 0);
        // Unlike showRateDialog, a count of exactly 2 still passes here; only 3 or more refuse.
        if (rateCount > 2) {
            if(listener != null) listener.finish(false);
            return false;
        }
        long t = SharedPreferencesDataManager.getInstance().getLong("key_rate_pre_show_time", 0);
        if (System.currentTimeMillis() - t < 60*60*1000) {
            if(listener != null) listener.finish(false);
            return false;
        }
        if(!Machine.isNetworkOK(BaseLibApp.getAppContext())) {
            if(listener != null) listener.finish(false);
            return false;
        }
        if (!PackageUtil.isExistGoogleMarket(BaseLibApp.getAppContext())){
            if(listener != null) listener.finish(false);
            return false;
        }
        RateDialog dialog = new RateDialog(context, listener);
        dialog.show();

        return true;
    }
}
