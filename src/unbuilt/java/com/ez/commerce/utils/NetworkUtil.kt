/*
 * Tracks network connectivity in two ways: a registered broadcast receiver pushes connectivity
 * changes to listeners, and isNetworkAvailable checks the current active network on demand.
 * Listeners get callbacks only after init has registered the receiver for the connectivity action,
 * as not exported. The listeners sit in a copy-on-write list shared by the receiver and by add and
 * remove, so they can be added or removed while a broadcast is being delivered.
 */
package com.ez.commerce.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList

object NetworkUtil {
    interface NetworkChangeListener {
        /**
         * 网络变化回调
         * @param isNetworkAvailable Boolean
         */
        fun onNetworkChange(isNetworkAvailable: Boolean)
    }

    class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val activeNetworkInfo = connectivityManager?.activeNetworkInfo
                // A network that is still connecting counts as connected. With no active network,
                // or no ConnectivityManager, the state is false.
                val isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
                LogUtil.i("NetworkUtils", "network connected state changed, Connected " + isConnected)

                // Each listener gets the same state in the order it was added, and the loop runs
                // over a snapshot of the list.
                listeners.forEach {
                    it.onNetworkChange(isConnected)
                }
            }
        }
    }

    private val listeners by lazy {
        CopyOnWriteArrayList<NetworkChangeListener>()
    }

    private var receiver: NetworkChangeReceiver? = null

    /**
     * 初始化网络变化监听器
     */
    fun init(context: Context) {
        // The receiver instance is reused across calls, but each call registers it again with the
        // given context.
        if (receiver == null) {
            receiver = NetworkChangeReceiver()
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        ContextCompat.registerReceiver(
            context,
            receiver!!,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun addListener(listener: NetworkChangeListener?) {
        if (listener == null) return

        // Duplicates are ignored, so a listener is called once per change.
        if (listeners.contains(listener)) return

        listeners.add(listener)
    }

    fun removeListener(listener: NetworkChangeListener?) {
        if (listener == null) return

        listeners.remove(listener)
    }

    /**
     * Unlike the receiver, this needs an active network with a Wi-Fi, cellular or Ethernet
     * transport, and any other transport returns false.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork ?: return false
        val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }
}
