/*
 * The commerce server calls: the device parameters (plain and DES-encrypted as the "mobile" query
 * parameter), JSON GETs and POSTs with OkHttp, the record and user paths under the SDK's base URL.
 * Asynchronous calls answer on the main thread; an answer that is no 2xx, or no JSON of the asked
 * type, is a failure. update* keep a changed user value for later requests and send it to the
 * server at once.
 */
package app.country

import app.commerce.EzCommercePrefs
import app.util.DeviceUtil
import app.util.DesUtil
import app.util.DisplayUtil
import app.util.LogUtil
import app.util.MainThread
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.net.bean.RequestParam
import com.ez.commerce.net.bean.ResponseBean
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object HttpUtils {
    private const val TAG = "HttpUtils"

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Values handed in by update*, sent with every later user update. */
    private val userValues = JSONObject()

    interface ResponseCallback<T> {
        fun onSuccess(result: T)

        fun onFailure(e: Exception)
    }

    /** The callback type the Adjust code names. */
    interface ResultCallback<T> : ResponseCallback<T>

    class ClientInfo(private val clientId: String) {
        fun getClientId(): String = clientId
    }

    /** The SDK's base URL without its trailing slash, so paths are joined as "/sp/...". */
    fun getBaseUrl(): String = EzCommerceSdk.data.baseUrl.trimEnd('/')

    fun getCollectUrl(): String = getBaseUrl() + "/sp/api/ez/record/collect"

    fun getCollectBatchUrl(): String = getBaseUrl() + "/sp/api/ez/record/batchCollect"

    fun getAdjustMatchUrl(): String = getBaseUrl() + "/sp/api/ez/v1/adjust/match?mobile=" + getEncryptedMobile()

    fun getClientInfo(): ClientInfo = ClientInfo(DeviceUtil.getAndroidId(EzCommerceSdk.application))

    /** The device and user parameters the server identifies this install by. */
    fun buildParams(): RequestParam {
        val context = EzCommerceSdk.context
        return RequestParam().apply {
            packageName = EzCommerceSdk.serverPkgName
            appVersion = DeviceUtil.getVersionCode(context)
            appVersionName = DeviceUtil.getVersionName(context)
            mobileId = EzCommercePrefs.getMoId()
            gaid = EzCommercePrefs.getGaid()
            androidId = DeviceUtil.getAndroidId(EzCommerceSdk.application)
            osVersion = android.os.Build.VERSION.RELEASE ?: ""
            appRawVersion = EzCommercePrefs.getFirstInstallVersionCode()
            phoneModel = android.os.Build.MODEL ?: ""
            screenInch = DisplayUtil.getScreenInch(context)
            screenWH = DisplayUtil.getScreenSize(context)
            dpi = DisplayUtil.getDensityDpi(context)
            upgradeUser = EzCommercePrefs.isAppUpdated()
            country = EzCommercePrefs.getCountry()
            lang = DeviceUtil.getLanguageTag(context)
            installDays = EzCommercePrefs.getDaysSinceFirstOpen()
            firstDate = EzCommercePrefs.getFirstOpenTime()
            netType = DeviceUtil.getNetworkTypeCode()
        }
    }

    /** The device parameters DES-encrypted, URL-encoded for a query; "" when encryption fails. */
    fun getEncryptedMobile(): String {
        val encrypted = DesUtil.encrypt(buildParams().toJSONObject().toString()) ?: return ""
        return URLEncoder.encode(encrypted, "UTF-8")
    }

    fun encryptMobileParam(): String = getEncryptedMobile()

    fun reportDeviceInfo() {
        postJsonAsync(getBaseUrl() + "/sp/api/ez/device/report", buildParams().toJSONObject().toString(), logCallback("reportDeviceInfo"))
    }

    fun updateMoId(moId: String) = updateUser("mobile_id", moId)

    fun updateGaid(gaid: String) = updateUser("gaid", gaid)

    fun updateCountry(country: String) = updateUser("country", country)

    fun updateUserLevel(level: Int) = updateUser("user_level", level)

    fun updateUserTestTag(tag: String) = updateUser("test_tag", tag)

    fun updateEcpm(ecpm: Double) = updateUser("ecpm", ecpm)

    private fun updateUser(key: String, value: Any) {
        val body = synchronized(userValues) { userValues.put(key, value).toString() }
        postJsonAsync(getBaseUrl() + "/sp/api/ez/user/update?mobile=" + getEncryptedMobile(), body, logCallback("update $key"))
    }

    private fun logCallback(what: String) = object : ResponseCallback<ResponseBean> {
        override fun onSuccess(result: ResponseBean) = LogUtil.info(TAG, "$what: ${result.message}")

        override fun onFailure(e: Exception) = LogUtil.logException(TAG, "$what failed", e)
    }

    fun <T> getJson(url: String, clazz: Class<T>, callback: ResponseCallback<T>) {
        enqueue(Request.Builder().url(url).get().build(), clazz, callback)
    }

    fun <T> getAsync(url: String, clazz: Class<T>, callback: ResponseCallback<T>) = getJson(url, clazz, callback)

    fun postJsonAsync(url: String, json: String, callback: ResponseCallback<ResponseBean>) {
        enqueue(Request.Builder().url(url).post(json.toRequestBody(jsonType)).build(), ResponseBean::class.java, callback)
    }

    /** Blocking POST; throws when the server does not answer with a 2xx JSON envelope. */
    fun postJson(url: String, json: String): ResponseBean {
        client.newCall(Request.Builder().url(url).post(json.toRequestBody(jsonType)).build()).execute().use {
            return parse(it, ResponseBean::class.java)
        }
    }

    private fun <T> enqueue(request: Request, clazz: Class<T>, callback: ResponseCallback<T>) {
        val call = try {
            client.newCall(request)
        } catch (e: Exception) {
            MainThread.runOnMainThread { callback.onFailure(e) }
            return
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                MainThread.runOnMainThread { callback.onFailure(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use { parse(it, clazz) }
                } catch (e: Exception) {
                    MainThread.runOnMainThread { callback.onFailure(e) }
                    return
                }
                MainThread.runOnMainThread { callback.onSuccess(result) }
            }
        })
    }

    private fun <T> parse(response: Response, clazz: Class<T>): T {
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw IOException("HTTP ${response.code}: $body")
        }
        @Suppress("UNCHECKED_CAST")
        return if (clazz == String::class.java) body as T else gson.fromJson(body, clazz) ?: throw IOException("empty answer")
    }
}
