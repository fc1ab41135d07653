/*
 * Reports connectivity changes to listeners: init registers one broadcast receiver for
 * CONNECTIVITY_ACTION, and each broadcast becomes a connected flag passed to every listener in the
 * shared list. init must run before any notifications arrive.
 */
package com.ss.baselib.base.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.LinkedList

object NetworkUtils {
    interface NetworkChangeListener {
        fun onNetworkChange(isConnected: Boolean)
    }

    private val listeners: LinkedList<NetworkChangeListener> = LinkedList()
    private var receiver: NetworkChangeReceiver? = null

    fun addListener(listener: NetworkChangeListener?) {
        if (listener == null) {
            return
        }
        // Duplicates are skipped, so each listener gets one call per change.
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

    fun init(context: Context) {
        // The receiver instance is reused, but each init call registers it again with the given
        // context.
        if (receiver == null) receiver = NetworkChangeReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(receiver, intentFilter)
    }

    fun removeListener(listener: NetworkChangeListener?) {
        if (listener == null) {
            return
        }
        listeners.remove(listener)
    }

    private class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) return

            //获取连接管理器
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            //获取网络信息:可用的网络
            val networkInfo =
                if (connectivityManager is ConnectivityManager) connectivityManager.activeNetworkInfo
                else null
            // No ConnectivityManager or no active network counts as disconnected; a network still
            // connecting counts as connected.
            val isConnected = networkInfo?.isConnectedOrConnecting ?: false
            LogUtil.i("NetworkChangeReceiver", "network connected state changed, Connected $isConnected")
            // Loops over a copy so a listener can add or remove listeners during its callback.
            for (listener in listeners.toList())
                listener.onNetworkChange(isConnected)
        }
    }
}
