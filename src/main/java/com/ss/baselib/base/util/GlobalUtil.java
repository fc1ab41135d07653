/*
 * Checks whether a package is installed by asking PackageManager for its info; the Play Store
 * check built on it is what AppUtils uses before opening store links.
 */
package com.ss.baselib.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GlobalUtil {
	public static boolean isApplicationExist(Context aContext, String packageName) {
		if (aContext == null || packageName == null) {
			return false;
		}

		try {
			// A null argument, or any exception such as NameNotFoundException, gives false.
			aContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isExistGoogleMarket(Context aContext) {
		return isApplicationExist(aContext, "com.android.vending");
	}
}
