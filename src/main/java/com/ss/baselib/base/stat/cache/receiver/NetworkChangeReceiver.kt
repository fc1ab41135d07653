package com.ss.baselib.base.stat.cache.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.ss.baselib.base.stat.cache.StatCacheHelper
import com.ss.baselib.base.stat.util.Machine
import java.util.WeakHashMap

/**
 * Uploads the cached statistics when the network comes back; one registration per context.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION && Machine.isNetworkOK(context)) {
            StatCacheHelper.startUploadCacheStat("network connected")
        }
    }

    companion object {
        private val receivers = WeakHashMap<Context, NetworkChangeReceiver>()

        fun registerReceiver(context: Context) {
            if (receivers.containsKey(context)) return
            receivers[context] = NetworkChangeReceiver().also {
                context.registerReceiver(it, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }

        fun unRegisterReceiver(context: Context) {
            receivers.remove(context)?.let { context.unregisterReceiver(it) }
        }
    }
}
