/*
 * Caches network connectivity and network type for the whole process, and notifies listeners when
 * either value changes. ConnectivityReceiver handles CONNECTIVITY_ACTION broadcasts and pushes
 * fresh values into setConnected and setNetworkType. Those setters drop unchanged values;
 * otherwise they store the value and call every listener. isConnected and getNetworkTypeName query
 * ConnectivityManager through EzCommerceSdk.context only while their value is still uncached.
 * Listener lists are CopyOnWriteArrayLists, so adds and removes during a notification do not
 * disturb the iteration.
 */
package app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import com.ez.commerce.EzCommerceSdk
import java.util.concurrent.CopyOnWriteArrayList

object NetworkUtil {
    fun getNetworkType(cm: ConnectivityManager): String {
        return resolveNetworkType(cm)
    }

    /**
     * 监听网络状态
     */
    private var receiver: ConnectivityReceiver?=null
    fun registerReceiver(context: Context){
        // One receiver instance is created and reused; each call registers that same instance with
        // the given context.
        if(receiver==null){
            receiver= ConnectivityReceiver()
        }
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        ContextCompat.registerReceiver(
            context, receiver,filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * 网络连接状态
     * null代表未曾检测过
     */
    private var connected: Boolean? = null
    val connectionListeners = CopyOnWriteArrayList<ConnectionListener>()

    fun interface ConnectionListener {
        fun onConnectedChanged(connected: Boolean)
    }
    /**
     * The first call always differs from the initial null and notifies; later equal values return
     * early, so listeners hear only real transitions.
     */
    fun setConnected(value: Boolean) {
        if (value == connected) {
            LogUtil.error("NetworkUtil", "网络连接状态未变化")
            return
        }
        connected = value
        LogUtil.info("NetworkUtil", "网络连接状态变化: isConnected = $value")
        connectionListeners.forEach {
            it.onConnectedChanged(value)
        }
    }

    fun updateConnected(value: Boolean) {
        setConnected(value)
    }

    fun addConnectionListener(listener: ConnectionListener?) {
        listener ?: return
        if(connectionListeners.contains(listener)){
            return
        }
        connectionListeners.add(listener)
        // A new listener immediately receives the known state, if there is one. Adding a listener
        // that is already present does nothing.
        connected?.let { listener.onConnectedChanged(it) }
    }

    fun removeConnectionListener(listener: ConnectionListener?) {
        listener ?: return
        connectionListeners.remove(listener)
    }

    /**
     * 网络连接类型
     * null代表未曾检测过
     */
    private var networkType: String?=null
    val networkTypeListeners = CopyOnWriteArrayList<NetworkTypeListener>()

    fun interface NetworkTypeListener {
        fun onNetworkTypeChanged()
    }

    fun setNetworkType(value: String?) {
        if (value == networkType) {
            LogUtil.error("NetworkUtil", "网络连接类型未变化")
            return
        }
        networkType = value
        LogUtil.info("NetworkUtil", "网络类型变化: networkType = $value")
        networkTypeListeners.forEach {
            it.onNetworkTypeChanged()
        }
    }

    fun updateNetworkType(value: String?) {
        setNetworkType(value)
    }

    fun isConnected(): Boolean {
        // With no cached state, this checks the active network, stores the result through
        // setConnected and returns the stored value.
        return connected?:run{
            LogUtil.info("NetworkUtil", "刷新网络连接状态")
            setConnected(isNetworkConnected(EzCommerceSdk.context))
            connected == true
        }
    }

    fun getNetworkTypeName(): String {
        networkType?.let { return it }
        val manager = EzCommerceSdk.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        manager?.let {
            LogUtil.info("NetworkUtil", "刷新网络类型")
            setNetworkType(resolveNetworkType(it))
            // resolveNetworkType never returns null, so the fresh type is returned here. "none" at
            // the end is reached only when no ConnectivityManager is available.
            networkType?.let { type -> return type }
        }
        return "none"
    }

    fun resolveNetworkType(cm: ConnectivityManager): String {
        val activeNetwork = cm.activeNetwork
        val networkCapabilities = cm.getNetworkCapabilities(activeNetwork)

        // Wi-Fi is checked before cellular, so a network with both transports is named "wifi".
        // Ethernet, other transports, or no active network give "none".
        val networkTypeName = if (networkCapabilities != null) {
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                else -> "none"
            }
        } else {
            "none"
        }
        return networkTypeName
    }

    class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if(action!=ConnectivityManager.CONNECTIVITY_ACTION){
                return
            }
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

            // 更新 网络连接状态
            var isNetworkConnected = connectivityManager
                ?.activeNetworkInfo
                ?.isConnectedOrConnecting
                ?:false
            // 更新 网络类型
            var netWork = connectivityManager
                ?.let { getNetworkType(it) }?:"none"
            // The receiver takes connection state from the active NetworkInfo and counts
            // connecting as connected. isNetworkConnected instead reads transport capabilities.
            updateConnected(isNetworkConnected)
            updateNetworkType(netWork)
        }
    }
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        // Ethernet counts as connected here, although resolveNetworkType names such a network
        // "none". So isConnected can be true while the type is "none".
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
