package b

import com.ez.commerce.EzCommerceSdk

open class DefaultAdConfig : AdConfig {
    override val apiKey: String
        get() = ""
    override val secret: String
        get() = ""
    override val baseUrl: String
        get() = "https://"
    override val region: String
        get() = ""
    override val version: String
        get() = ""
    override val country: String
        get() = ""
    /**
     * Read from the SDK context on every access, so that context must exist before this is called.
     */
    override val packageName: String
        get() = EzCommerceSdk.getContext().packageName
    override fun getAdUnitId(adType: String): String = ""
    override fun normalizeType(defaultType: String): String = ""
}
