/*
 * Connects the base library to billing, configuration and the Unity game layer. Purchase checks
 * and purchase launches go to BillingManager, and pending orders are uploaded through
 * BillingOrderManager. Config and IP updates are forwarded to Unity by sending a message to the
 * "MainThreadHandler" object. The package name and statistics URL are read straight from AppInfo.
 * init must run before getInitData, since initData has no value until then.
 */
package com.ss.baselib

import android.app.Activity
import android.content.Context
import com.ss.baselib.base.netConfig.ShotConfigManager
import com.ss.baselib.base.unity.AppInfo
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.billing.BillingManager
import com.ss.baselib.billing.BillingOrderManager
import com.unity3d.player.UnityPlayer

class ProductTool : IProductTool {

    /**
     * These are manifest meta-data keys that init reads when no BaseLibInitData is supplied;
     * renaming one stops the matching manifest entry from being found.
     */
    companion object {
        private const val TAG = "ProductTool"

        private const val TENJIN_API_KEY_META_NAME = "TenjinApiKey"
        private const val REWARD_AD_ID_META_NAME = "MaxRewardAdId"
        private const val INTER_AD_ID_META_NAME = "MaxInterAdId"
        private const val BANNER_AD_ID_META_NAME = "MaxBannerAdId"
        private const val OPEN_AD_ID_META_NAME = "MaxOpenAdId"

        /**
         * The value under this key is read with getAppMetaDataInt and then turned into a string,
         * so the manifest must store it as an integer.
         */
        private const val BIGO_AD_APP_ID_META_NAME = "BigoAdAppId"
        private const val BIGO_INTER_ID_META_NAME = "BigoInterId"
        private const val BIGO_AD_REWARD_ID_META_NAME = "BigoRewardId"
        private const val BIGO_OPEN_AD_ID_META_NAME = "BigoOpenId"
        private const val BIGO_BANNER_AD_ID_META_NAME = "BigoBannerAdId"

        private const val ADMOB_OPEN_AD_ID_META_NAME = "AdmobOpenAdId"
        private const val ADMOB_REWARD_AD_ID_META_NAME = "AdmobRewardAdId"
        private const val ADMOB_INTER_AD_ID_META_NAME = "AdmobInterAdId"
        private const val ADMOB_BANNER_AD_ID_META_NAME = "AdmobBannerAdId"

        private const val TOPON_AD_APP_ID_META_NAME = "TopOnAppId"
        private const val TOPON_AD_APP_KEY_META_NAME = "TopOnAppKey"
        private const val TOPON_INTER_ID_META_NAME = "TopOnInterAdId"
        private const val TOPON_AD_REWARD_ID_META_NAME = "TopOnRewardAdId"
        private const val TOPON_OPEN_AD_ID_META_NAME = "TopOnOpenAdId"
        private const val TOPON_BANNER_AD_ID_META_NAME = "TopOnBannerAdId"

        private const val UMP_TEST_DEVICE_HASHED_ID = "UmpTestDeviceHashedId"
    }

    /**
     * Assigned only in init; reading it through getInitData before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var initData: BaseLibInitData

    /**
     * When buyer info changes, orders staged in BillingOrderManager are pushed up; nothing is done
     * with the buyer info itself here.
     */
    override fun onBuyUserInfoUpdate() {
        BillingOrderManager.getInstance().uploadStagingOrders()
    }

    /**
     * A null sku is reported as not owned without asking BillingManager.
     */
    override fun isSkuOwn(sku: String?): Boolean {
        if (sku == null) {
            return false
        }
        return BillingManager.isSkuOwn(sku)
    }

    override fun uploadStagingOrder() {
    }

    /**
     * Sends "0" to GetCashoutUserData; unlike the config callbacks, this call is not wrapped in
     * try, so a failure from Unity reaches the caller.
     */
    override fun onIpInfoUpdate() {
        UnityPlayer.UnitySendMessage("MainThreadHandler", "GetCashoutUserData", "0")
    }

    /**
     * Supplied data is used exactly as given, with no merging, so a blank id in it is not filled
     * from the manifest; calling init again replaces the previous data.
     */
    override fun init(context: Context, baseLibInitData: BaseLibInitData?) {
        // Without explicit data, every id is read from the manifest meta-data
        initData = baseLibInitData ?: BaseLibInitData.Builder()
            .tenjinApiKey(AppUtils.getAppMetaDataString(context, TENJIN_API_KEY_META_NAME))
            .rewardAdId(AppUtils.getAppMetaDataString(context, REWARD_AD_ID_META_NAME))
            .interAdId(AppUtils.getAppMetaDataString(context, INTER_AD_ID_META_NAME))
            .bannerAdId(AppUtils.getAppMetaDataString(context, BANNER_AD_ID_META_NAME))
            .openAdId(AppUtils.getAppMetaDataString(context, OPEN_AD_ID_META_NAME))
            .bigoAppId(AppUtils.getAppMetaDataInt(context, BIGO_AD_APP_ID_META_NAME).toString())
            .bigoRewardAdId(AppUtils.getAppMetaDataString(context, BIGO_AD_REWARD_ID_META_NAME))
            .bigoInterAdId(AppUtils.getAppMetaDataString(context, BIGO_INTER_ID_META_NAME))
            .bigoOpenAdId(AppUtils.getAppMetaDataString(context, BIGO_OPEN_AD_ID_META_NAME))
            .bigoBannerAdId(AppUtils.getAppMetaDataString(context, BIGO_BANNER_AD_ID_META_NAME))
            .admobOpenAdId(AppUtils.getAppMetaDataString(context, ADMOB_OPEN_AD_ID_META_NAME))
            .admobRewardAdId(AppUtils.getAppMetaDataString(context, ADMOB_REWARD_AD_ID_META_NAME))
            .admobInterAdId(AppUtils.getAppMetaDataString(context, ADMOB_INTER_AD_ID_META_NAME))
            .admobBannerAdId(AppUtils.getAppMetaDataString(context, ADMOB_BANNER_AD_ID_META_NAME))
            .topOnAppId(AppUtils.getAppMetaDataString(context, TOPON_AD_APP_ID_META_NAME))
            .topOnAppKey(AppUtils.getAppMetaDataString(context, TOPON_AD_APP_KEY_META_NAME))
            .topOnRewardAdId(AppUtils.getAppMetaDataString(context, TOPON_AD_REWARD_ID_META_NAME))
            .topOnInterAdId(AppUtils.getAppMetaDataString(context, TOPON_INTER_ID_META_NAME))
            .topOnOpenAdId(AppUtils.getAppMetaDataString(context, TOPON_OPEN_AD_ID_META_NAME))
            .topOnBannerAdId(AppUtils.getAppMetaDataString(context, TOPON_BANNER_AD_ID_META_NAME))
            .umpTestDeviceHashedId(AppUtils.getAppMetaDataString(context, UMP_TEST_DEVICE_HASHED_ID))
            .build()
    }

    /**
     * The config is applied before Unity is told, and only the Unity call is guarded, so a failed
     * message cannot undo the refresh.
     */
    override fun onShotConfigUpdate() {
        ShotConfigManager.getInstance().handleConfigRefresh()
        try {
            UnityPlayer.UnitySendMessage("MainThreadHandler", "isBonusShow", "0")
        } catch (e: Exception) {
            // Failures to reach Unity are ignored
        }
    }

    /**
     * After a fresh server config is applied: only tells Unity, since onShotConfigUpdate would
     * apply the config again.
     */
    override fun onConfigRefreshed() {
        try {
            UnityPlayer.UnitySendMessage("MainThreadHandler", "isBonusShow", "0")
        } catch (e: Exception) {
            // Failures to reach Unity are ignored
        }
    }

    /**
     * Returns AppInfo.statDomainName unchanged, so the URL is whatever AppInfo holds at the time
     * of the call.
     */
    override fun getStatisticsUrl(): String {
        return AppInfo.statDomainName
    }

    /**
     * A null activity or sku ends the call silently, with no callback or error. Note that
     * BillingManager takes the sku first and the activity second.
     */
    override fun launchBillingFlow(activity: Activity?, sku: String?) {
        if (activity == null) {
            return
        }
        if (sku == null) {
            return
        }
        BillingManager.launchBillingFlowNew(sku, activity)
    }

    /**
     * The name comes from AppInfo.serverPackageName, not from the Context, so it may differ from
     * the installed package name.
     */
    override fun getPackageName(): String {
        return AppInfo.serverPackageName
    }

    override fun getInitData(): BaseLibInitData = initData
}
