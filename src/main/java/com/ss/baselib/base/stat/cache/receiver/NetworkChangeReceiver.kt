package com.ss.baselib.base.stat.cache.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.ss.baselib.base.stat.cache.StatCacheHelper
import com.ss.baselib.base.stat.util.Machine

/**
 * Uploads the cached statistics when the network comes back.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION && Machine.isNetworkOK(context)) {
            StatCacheHelper.startUploadCacheStat("network connected")
        }
    }

    companion object {
        private var receiver: NetworkChangeReceiver? = null

        fun registerReceiver(context: Context) {
            if (receiver != null) return
            receiver = NetworkChangeReceiver().also {
                context.registerReceiver(it, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }

        fun unRegisterReceiver(context: Context) {
            receiver?.let { context.unregisterReceiver(it) }
            receiver = null
        }
    }
}
