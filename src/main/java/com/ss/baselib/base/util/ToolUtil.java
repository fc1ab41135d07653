/*
 * Gathers unrelated helpers: mapping a source name to a short keyword, shortening large numbers
 * with an M suffix, resource and package lookups, opening a URL in another app, and storing a
 * network time sample. getNetTime writes to SharedPreferencesDataManager and runs its request on
 * TaskManager's thread pool, so it returns before the request ends.
 */
package com.ss.baselib.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.safedk.android.utils.Logger;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

public class ToolUtil {

    /**
     * from : com.applovin (AppLovin (HAppLovin))
     * return applovin
     */
    public static String extractSourceName(String sourceAllname) {
        if(TextUtils.isEmpty(sourceAllname)){
            return "";
        }
        // Matching is case-insensitive and the checks run in order, so the first keyword found
        // wins; a name holding two keywords returns the earlier one in this chain. Empty or null
        // input gives an empty string.
        String allLower = sourceAllname.toLowerCase();
        LogUtil.e("allLower:" + allLower);
        if (allLower.contains("facebook")) {
            return "facebook";
        } else if (allLower.contains("applovin")) {
            return "applovin";
        } else if (allLower.contains("bytedance")) {
            return "bytedance";
        } else if (allLower.contains("google")) {
            return "google";
        } else if (allLower.contains("ironsource")) {
            return "ironsource";
        } else if (allLower.contains("mintegral")) {
            return "mintegral";
        } else if (allLower.contains("snapchat")) {
            return "snapchat";
        } else if (allLower.contains("unity")) {
            return "unity";
        } else if (allLower.contains("pangle")) {
            return "pangle";
        }else {
            // With no keyword found, every com.mopub occurrence is removed; if mopub still appears
            // elsewhere that keyword is returned, otherwise the lowercased remainder is.
            String temp = allLower.replace("com.mopub", "");
            if(temp.contains("mopub")){
                return "mopub";
            }
            return temp;
        }
    }


    /**
     * 处理数量，大于1000000时以M为单位，向下保留一位小数，比如 1234567 = 1.2M;
     * 否则交给 DecimalFormatUtils 按无小数位格式化
     */
    public static String formatNumNoDigitFloor(int num) {
        if (num > 1000000){
            // Integer parts: the millions, then the hundred-thousands digit divided by 10f; the
            // float sum becomes text. Exactly 1000000 is not above the limit and is passed on;
            // 1000001 gives 1 + 0/10f = 1.0, so "1.0M".
            return num / 1000000 + num % 1000000 / 100000 / 10f + "M";
        }

        return DecimalFormatUtils.parseToNoDigitFloor(num);
    }

    /**
     * 处理金额，大于1000000时以M为单位，向下保留一位小数，比如 1234567 = 1.2M;
     * 否则交给 DecimalFormatUtils 按两位小数格式化
     */
    public static String formatNumTwoDigitFloor(float num) {
        if (num > 1000000){
            // Both parts are cut to int before adding, so 2950000 gives 2 + 9/10f = 2.9, "2.9M".
            return (int) (num / 1000000) + (int) (num % 1000000 / 100000) / 10f + "M";
        }

        return DecimalFormatUtils.parseToTwoDigit(num);
    }


    public static int getDrawableRes(Context context, String name) {
        try {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the name is not found; -1 comes only from an exception.
            int drawableRes = resources.getIdentifier(name, "drawable", packageName);
            return drawableRes;
        } catch (Exception e) {
        }
        return -1;
    }



    public static void  getNetTime()  {
        // key_local_timestamp is written again in finally, so after the task it holds the time the
        // attempt ended, whether or not the request succeeded.
        SharedPreferencesDataManager.getInstance().putLong("key_local_timestamp", System.currentTimeMillis());
        TaskManager.execThreadPoolTask(new Runnable() {
            @Override
            public void run() {
                URL url = null;//取得资源对象
                HttpURLConnection uc = null;
                try {
                    // The URL comes from the server.base.url system property, with a default host;
                    // only a 60 s connect timeout is set.
                    url = new URL(System.getProperty("server.base.url", "https://time1.google.com"));
                    uc = (HttpURLConnection) url.openConnection();//生成连接对象
                    uc.setConnectTimeout(60 * 1000);
                    uc.connect(); //发出连接
                    // getDate() reads the response's Date header and returns 0 when it is missing,
                    // so key_net_timestamp is left unchanged then.
                    long ld = uc.getDate(); //取得网站日期时间

                    if (ld != 0){
                        SharedPreferencesDataManager.getInstance().putLong("key_net_timestamp", ld);
                        LogUtil.e("getNetTime", ld + "");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                  if (uc != null){
                      uc.disconnect();
                  }

                    SharedPreferencesDataManager.getInstance().putLong("key_local_timestamp", System.currentTimeMillis());
                }
            }
        });

    }








    private static String getRandomPhone(){
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        // Builds one of three three-digit prefixes, four asterisks, then a number from 1 to 9999
        // padded to four digits: nextInt(9999) gives 0 to 9998 and the increment shifts it up, so
        // 7 becomes 0007.
        int type = random.nextInt(3);
        int[] pre = new int[]{130,150,180};
        builder.append(pre[type]);
        builder.append("****");
        int other = random.nextInt(9999);
        other++;
        if (other < 10){
            builder.append("000");
        }else if (other <100){
            builder.append("00");
        }else if (other < 1000){
            builder.append("0");
        }
        builder.append(other);
        return builder.toString();
    }


    /**
     * 判断集合是否为空
     */
    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.size() == 0;
    }


    /**
     * @param pname 包名
     * @return true 已安装
     */
    public static boolean isInstall(Context context, String pname) {
        PackageManager pkgManager = context.getPackageManager();
        boolean installed = false;
        try {
            // A package that is not installed throws NameNotFoundException, leaving installed
            // false.
            PackageInfo info = pkgManager.getPackageInfo(pname, PackageManager.GET_GIDS);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            LogUtil.e("isInstall : " + installed);
            // 任何异常都不向外抛出，直接返回当前结果
            return installed;
        }
    }

    public static void showPrivacyPolicy(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer; a failure such
            // as no app handling the URI is caught and printed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                safeStartActivity(context, intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static void safeStartActivity(Context context, Intent intent) {
        // Logs a fixed debug line, then starts the activity; a null intent is ignored, and
        // exceptions from startActivity reach the caller.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

}
