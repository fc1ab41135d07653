package identity;

/**
 * The commerce SDK's settings: server base URL, the package name the server knows, and the ids of
 * the outside services (Adjust, AppLovin, Sensors). A Java interface, so that Kotlin callers read
 * the getters as properties (data.baseUrl) while implementations override getBaseUrl().
 */
public interface SdkConfig {
    String getBaseUrl();

    String getServerPackageName();

    /** Adjust app token. */
    String getAdjustAppToken();

    /** Adjust event config JSON. */
    default String getAdjustEventConfig() { return ""; }

    /** AppLovin SDK key. */
    default String getAppLovinSdkKey() { return ""; }

    String getAdUnitId(String adType);

    /** Sensors Analytics server URL. */
    default String getSensorsServerUrl() { return ""; }

    /** Sensors A/B testing server URL. */
    String getSensorsAbTestServerUrl();

    /** Default JSON of the "ad_config" / "banner_config" experiments. */
    String getDefaultAdConfig(String configKey);

    String getAdminWebsite();

    String getAdminUniversalLink();

    String getAdminEmail();
}
