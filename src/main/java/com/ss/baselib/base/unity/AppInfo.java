/*
 * Mutable static app settings; the statistics base URL can be overridden at startup through the
 * server.base.url system property.
 */
package com.ss.baselib.base.unity;

public class AppInfo {
    public static String statDomainName = System.getProperty("server.base.url", "https://stat.sample-domain.example");
    public static String serverPackageName = "com.milavia.brain.game";
}
