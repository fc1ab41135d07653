/*
 * Static helpers that read facts about this app or other installed packages, check device and
 * network state, and open store or browser pages, all through Android's PackageManager,
 * ActivityManager, ConnectivityManager and Settings. A lookup that hits a missing package is
 * caught and turned into a fallback such as null, 0, false, "" or "0.0", so callers must read
 * those values as "not found". Store and browser navigation goes through goToGooglePlay,
 * gotoMarket and gotoBrowser, which all launch their intent through startActivityFromContext. The
 * click-throttle timestamp is the only mutable field, and every caller shares it.
 */
package com.ss.baselib.base.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.safedk.android.utils.Logger;
import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.BaseLibApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppUtils {

	/**
	 * 获取android_Id
	 *
	 * @return the value of android_Id
	 */
	@SuppressLint("HardwareIds")
	public static String getAndroidId(Context context) {
		// A null context returns null here instead of throwing; most other helpers in this class
		// dereference their context without a check.
		if (context == null) {
			return null;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(),
			Settings.Secure.ANDROID_ID
		);
		return androidId;
	}

	public static Application getApp() {
		return BaseLibApp.getInstance();
	}

	/**
	 * 获取globalcontext
	 *
	 * @return globalcontext
	 */
	public static Context getAppContext() {
		return BaseLibApp.getAppContext();
	}

	/**
	 * 通过包名获取应用图标
	 *
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static Drawable getAppIconByPkgName(Context context, String pkgName) {
		// Uses the PackageManager of whatever context is passed; an uninstalled package is logged
		// and gives a null icon.
		PackageManager pm = context.getPackageManager();
		Drawable icon = null;
		try {
			icon = pm.getApplicationIcon(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * 获取APP metadata的Boolean值
	 */
	public static Boolean getAppMetaDataBoolean(Context context, String key) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA
			);
			// The key is checked before reading, so a missing key falls through to false.
			// Bundle.getBoolean also returns false when the key holds a non-boolean value, so the
			// Boolean result is never null.
			if (info.metaData != null && info.metaData.containsKey(key)) {
				return info.metaData.getBoolean(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取APP metadata的INT值
	 */
	public static int getAppMetaDataInt(Context context, String key) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA
			);
			// A missing key and a stored 0 both return 0, so callers cannot tell them apart.
			if (info.metaData != null && info.metaData.containsKey(key)) {
				return info.metaData.getInt(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取APP metadata的字符串值
	 */
	public static String getAppMetaDataString(Context context, String key) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA
			);
			if (info.metaData != null && info.metaData.containsKey(key)) {
				// A missing key gives "", while a key whose value is not a String makes
				// Bundle.getString return null, so callers should handle both.
				return info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reads the label of the context's own package; LogUtil uses this to build its tag. It returns
	 * null if the lookup fails.
	 */
	public static String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		String pkgName = context.getPackageName();
		String label = null;
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			label = pm.getApplicationLabel(appInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return label;
	}

	/**
	 * 获取APP名称
	 */
	public static String getAppNameByPkgName(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		String label = null;
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			label = pm.getApplicationLabel(appInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return label;
	}

	/**
	 * 通过应用包名获取应用名称
	 */
	public static String getApplicationName(Context context, String packageName) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getApplicationContext().getPackageManager();
			// Flags 0 are enough because only the label is read. A package that is not installed
			// returns null before the label is fetched.
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}

	/**
	 * 通过PID获取进程名字
	 *
	 * @param context
	 * @return
	 */
	public static String getCurrProcessName(Context context) {
		try {
			// Finds this process by matching its pid in the running-process list. It returns ""
			// when the list is null, when no entry matches, or when any exception occurs.
			int i = android.os.Process.myPid();
			ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager
				.getRunningAppProcesses();
			if (processInfos == null) {
				return "";
			}
			for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
				if (appProcess.pid == i) {
					return appProcess.processName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 获取安装列表
	 *
	 * @param context
	 * @return
	 */
	public static List<String> getInstalledApp(Context context) {
		List<String> packageNameList = new ArrayList<>();
		PackageManager pm = context.getApplicationContext().getPackageManager();
		// Flags 0 fetch only basic info; names are copied in the order PackageManager returns
		// them, with system and user apps both included.
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (int i = 0, count = packageInfos.size(); i < count; i++) {
			PackageInfo pi = packageInfos.get(i);
			packageNameList.add(pi.packageName);
		}
		return packageNameList;
	}

	/**
	 * 获取安装应用数量
	 *
	 * @param context
	 * @return
	 */
	public static int getInstalledAppSize(Context context) {
		int appSize = 0;
		PackageManager pm = context.getApplicationContext().getPackageManager();
		// Counts apps without FLAG_SYSTEM. Updated system apps keep FLAG_SYSTEM, so they are
		// excluded from the count too.
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		// 统计非系统应用。
		for (ApplicationInfo info : apps) {
			if (!isSystemApp(info)) {
				appSize++;
			}
		}
		return appSize;
	}

	public static String getLanguage() {
		// Stays "zh-CN" only if formatting throws. For Locale.US the result is "en-US"; a locale
		// with no country yields a trailing dash, such as "en-".
		String language = "zh-CN";
		try {
			Locale l = Locale.getDefault();
			language = String.format("%s-%s", l.getLanguage(), l.getCountry());
		} catch (Throwable e) {
		}
		return language;
	}

	/**
	 * 获取属于桌面的应用的应用包名称
	 *
	 * @return 返回包含所有包名的字符串列表
	 */
	public static List<String> getLauncherApp(Context context) {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();
		// ACTION_MAIN with CATEGORY_HOME resolves home-screen apps. MATCH_DEFAULT_ONLY keeps only
		// activities that also declare CATEGORY_DEFAULT, and each match is printed to standard
		// output.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager
			.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
			System.out.println("属于桌面的应用:" + ri.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * 获取当前时区
	 *
	 * @return
	 */
	public static int getTimeZone() {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// ZONE_OFFSET is the raw offset in milliseconds without daylight saving. Integer division
		// truncates toward zero, so UTC+5:30 (19,800,000 ms) gives 5 and UTC-3:30 gives -3.
		return cal.get(Calendar.ZONE_OFFSET) / 60 / 60 / 1000;
	}

	public static int getVersionCode(Context context) {
		PackageInfo packageInfo;
		int versionCode = 0;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Reads the int versionCode of this app; it stays 0 if the own-package lookup fails.
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public static int getVersionCodeByPkgName(Context context, String pkgName) {
		int versionCode = 0;
		// A null package name returns 0 without touching PackageManager; a failed lookup is logged
		// through LogUtil and also returns 0.
		if (pkgName != null) {
			PackageManager manager = context.getPackageManager();
			try {
				PackageInfo packageInfo = manager.getPackageInfo(pkgName, 0);
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.i("AppUtils", "getVersionCodeByPkgName=" + pkgName + " has " + e.getMessage());
			}
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo packageInfo;
		String versionName = "";
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 根据包名获取版本号
	 *
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static String getVersionNameByPkgName(Context context, String pkgName) {
		// Defaults to "0.0" for a null or missing package, but a found package whose manifest has
		// no versionName returns null.
		String versionName = "0.0";
		if (pkgName != null) {
			PackageManager manager = context.getPackageManager();
			try {
				PackageInfo packageInfo = manager.getPackageInfo(pkgName, 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return versionName;
	}

	public static Activity getWeakActivity(boolean isFromUnity) {
		if (isFromUnity) {
			return NormalLibSdk.getAndroidActivity();
		}
		return NormalLibSdk.getUnityActivity();
	}

	public static void goToGooglePlay() {
		Context context = getAppContext();
		String packageName = context.getPackageName();
		// Builds the web store URL for this app. The two-argument overload then uses that same URL
		// both as the store-app link and as the browser fallback.
		goToGooglePlay(context, "https://play.google.com/store/apps/details?id=" + packageName);
	}

	/**
	 * 跳转网页
	 *
	 * @param pContext
	 * @param url
	 * @return
	 */
	public static boolean gotoBrowser(Context pContext, String url) {
		// A null URL returns false. FLAG_ACTIVITY_NEW_TASK lets non-Activity contexts start the
		// viewer, and a launch failure such as no matching activity is caught and returns false.
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		if (uri == null) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			AppUtils.startActivityFromContext(pContext, intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 打开手机浏览器下载
	 *
	 * @param pContext
	 * @param mDownurl
	 */
	public static void gotoDownload(final Context pContext, final String mDownurl) {
		if (isMarketExist(pContext)) {
			String markId = mDownurl.substring(46);
			gotoMarket(pContext, "market://details?id=" + markId);
		} else {
			gotoBrowser(pContext, mDownurl);
		}
	}

	/**
	 * 启动google play 市场显示指定应用
	 *
	 * @param pContext
	 * @param url
	 * @return
	 */
	public static boolean gotoMarket(Context pContext, String url) {
		boolean result = false;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// setPackage limits resolution to the Play Store app, so if it is absent the launch throws
		// and the method returns false.
		intent.setPackage("com.android.vending");

		// setFlags replaces every flag. An Activity context gets only NO_HISTORY, so the store
		// page is not kept in the back stack; any other context needs NEW_TASK to start an
		// activity at all.
		if (pContext != null && pContext instanceof Activity) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			AppUtils.startActivityFromContext(pContext, intent);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 是否当前栈顶
	 */
	public static boolean isActivityTop(Class pClass, Context context) {
		String topActivityClassName = "";
		ActivityManager activityManager = (ActivityManager) (context
			.getSystemService(android.content.Context.ACTIVITY_SERVICE));
		if (activityManager != null) {
			// Compares the fully qualified name of the top activity in the most recent task. On
			// newer Android versions getRunningTasks returns only the caller's own tasks.
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
			topActivityClassName = (runningTaskInfos.get(0).topActivity).getClassName();
		}
		if (topActivityClassName.equals(pClass.getName())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检查所指定的应用是否存在。
	 *
	 * @param pContext
	 * @param pPackageName
	 * @return true：存在，false：不存在。
	 */
	public static boolean isAppExist(final Context pContext, final String pPackageName) {
		if ((pContext == null) || (pPackageName == null)) {
			return false;
		}

		try {
			// Any exception, including NameNotFoundException for a missing package, counts as not
			// installed; the flag passed has no effect on the result.
			pContext.getPackageManager().getPackageInfo(pPackageName, PackageManager.GET_SHARED_LIBRARY_FILES);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static boolean isAppStop(Context context, String appPkgName) {
		ApplicationInfo appInfo;
		// Starts as true, so a package that cannot be looked up is reported as stopped.
		boolean appStopped = true;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(appPkgName, 0);
			appStopped = isAppStop(appInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appStopped;
	}

	/**
	 * Whether the application is in Debug.
	 *
	 * @param context
	 * @return
	 */
	public static boolean isDebuggable(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int flags = applicationInfo.flags;
		// FLAG_DEBUGGABLE reflects android:debuggable of the context's own app.
		return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Time in milliseconds of the last click that was let through, shared by all callers of
	 * isFastDoubleClick.
	 */
	private static long sLastClickTime;

	/**
	 * check if is fast double click
	 *
	 * @return
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - sLastClickTime;
		// Example: with a last click at 1000, a click at 1300 (gap 300) is fast and leaves the
		// stamp at 1000; a click at 1600 (gap 600) is accepted and moves the stamp to 1600. A zero
		// or negative gap is never treated as fast.
		if (0 < timeD && timeD < 500) {
			return true;
		}
		sLastClickTime = time;
		return false;
	}

	/**
	 * 判断是否为输入法包
	 *
	 * @param pContext
	 * @param packageName
	 * @return true：是，false：不是。
	 */
	public static boolean isInputMethodApp(final Context pContext, final String packageName) {
		PackageManager packageManager = pContext.getPackageManager();
		boolean isInputMethod = false;
		try {
			// A package counts as an input method if any of its declared services is guarded by
			// BIND_INPUT_METHOD. The scan stops at the first match, and a lookup error leaves the
			// result false.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
			ServiceInfo[] serviceInfos = packageInfo.services;
			if (serviceInfos != null) {
				for (ServiceInfo serviceInfo : serviceInfos) {
					String permission = serviceInfo.permission;
					if (permission != null
						&& permission.equals(android.Manifest.permission.BIND_INPUT_METHOD)) {
						isInputMethod = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isInputMethod;
	}

	/**
	 * 检查Google Market是否存在。
	 *
	 * @param pContext
	 * @return true：存在，false：不存在。
	 */
	public static boolean isMarketExist(final Context pContext) {
		return isAppExist(pContext, "com.android.vending");
	}

	public static boolean isNetworkAvailable() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE
			);
			if (connectivity != null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
					// Returns true on the first network that is CONNECTED and is Wi-Fi or mobile;
					// other connected types, such as Ethernet, are ignored.
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							// 已连接的Wifi或移动数据网络
							if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
								return true;
							}
							if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isNetworkOK() {
		boolean result = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE
			);
			if (connectivity != null) {
				// Unlike isNetworkAvailable, this checks only the active network, whatever its
				// transport.
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					result = true;
				}
			}
		} catch (NoSuchFieldError e) {
			e.printStackTrace();
		}
		return result;
	}

	private static boolean isPhone(String[] models) {
		String board = Build.BOARD;
		if (board == null) {
			return false;
		}
		int len = models.length;
		for (int i = 0; i < len; ++i) {
			// Case-sensitive exact match of Build.BOARD against the given list; a null board
			// always returns false.
			if (board.equals(models[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否是系统app
	 *
	 * @return
	 */
	public static boolean isSystemApp(Context context, String appPkgName) {
		ApplicationInfo appInfo;
		// Starts as true, so a package that cannot be looked up is reported as a system app.
		boolean isSysApp = true;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(appPkgName, 0);
			isSysApp = isSystemApp(appInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSysApp;
	}

	public static void setSimulateClick(View view, float x, float y) {
		long downTime = SystemClock.uptimeMillis();
		// Both events share one timestamp; the up event lands one pixel below the down event in
		// the view's own coordinates. They are dispatched in order and then recycled, because
		// obtain takes them from a pool.
		final MotionEvent downEvent = MotionEvent.obtain(
			downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0
		);
		final MotionEvent upEvent = MotionEvent.obtain(
			downTime, downTime, MotionEvent.ACTION_UP, x, y + 1.0f, 0
		);
		view.dispatchTouchEvent(downEvent);
		view.dispatchTouchEvent(upEvent);
		downEvent.recycle();
		upEvent.recycle();
	}

	public static void goToGooglePlay(Context context, String urlString) {
		if (urlString.contains("market://")) {
			urlString = urlString.replace("market://", "https://play.google.com/store/apps/");
		}
		goToGooglePlay(context, urlString, urlString);
	}

	public static boolean isAppStop(ApplicationInfo aAppInfo) {
		// FLAG_STOPPED is set while an app is force-stopped or has never been launched.
		return (aAppInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
	}

	public static boolean isSystemApp(ApplicationInfo aAppInfo) {
		return (aAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	private static void goToGooglePlay(Context mContext, String appMarketurl, String webMarketUrl) {
		// The store intent is used only when the Play Store exists and the app URL is non-empty;
		// otherwise the web URL opens in a browser. If the store launch throws, the exception is
		// only printed and the browser is not tried.
		if (GlobalUtil.isExistGoogleMarket(mContext) && !TextUtils.isEmpty(appMarketurl)) {
			Uri uriUrl = Uri.parse(appMarketurl);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uriUrl);
			try {
				goToMarket.setPackage("com.android.vending");
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityFromContext(mContext, goToMarket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!TextUtils.isEmpty(webMarketUrl)) {
			gotoBrowser(mContext, webMarketUrl);
		}
	}

	public static void startActivityFromContext(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// Logs a fixed marker through the imported Logger before launching; a null intent is
		// ignored, while a null context is dereferenced.
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
