/*
 * Caches the connection state and network type and tells registered listeners when either changes.
 * The cache is filled lazily when isConnected or getNetworkType finds it null. It is also updated
 * by ConnectivityReceiver once registerReceiver hooks it to CONNECTIVITY_ACTION broadcasts. Both
 * paths go through setConnected and updateNetworkType, which store and announce a value only when
 * it differs from the cached one. The listener lists are CopyOnWriteArrayList, so a callback may
 * add or remove listeners while notification iterates.
 */
package app.consent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import com.ez.commerce.EzCommerceSdk
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 网络状态监听：一旦检测到网络状态变更，则回调告知观察者
 */
object NetworkUtil {

    interface ConnectionListener {

        /** 网络连接状态回调；注册时若已知状态会立即回调一次 */
        fun onConnectionChanged(connected: Boolean)
    }

    interface NetworkTypeListener {

        /** 每次调用均为网络类型变更 */
        fun onNetworkTypeChanged()
    }

    private val listeners = CopyOnWriteArrayList<ConnectionListener>()
    private val typeListeners = CopyOnWriteArrayList<NetworkTypeListener>()

    private var receiver: ConnectivityReceiver? = null
    /**
     * Null means not yet known: isConnected then runs a live check, and addConnectionListener
     * skips the initial callback.
     */
    private var connected: Boolean? = null
    private var networkType: String? = null

    fun addConnectionListener(listener: ConnectionListener?) {

        if (listener == null) return
        // Duplicates are ignored, so a listener gets one callback per change.
        if (listeners.contains(listener)) return

        // 立即告知当前网络状态
        listeners.add(listener)
        connected?.let { listener.onConnectionChanged(it) }
    }

    fun removeConnectionListener(listener: ConnectionListener?) {
        if (listener == null) return
        listeners.remove(listener)
    }

    fun isConnected(): Boolean {

        // A live check runs only while the state is unknown. After that, changes arrive only
        // through ConnectivityReceiver.
        if (connected == null) {
            LogUtil.info("NetworkUtil", "刷新网络连接状态")
            // Because null never equals the fresh Boolean, setConnected also notifies the current
            // listeners here.
            setConnected(checkConnected(EzCommerceSdk.getContext()))
        }

        return connected == true
    }

    fun getNetworkType(): String {

        networkType?.let { return it }

        val manager = EzCommerceSdk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (manager != null) {
            LogUtil.info("NetworkUtil", "刷新网络类型")
            val type = resolveNetworkType(manager)
            updateNetworkType(type)
        }

        // If the ConnectivityManager is unavailable, the cache stays null, "none" is returned, and
        // the next call tries again.
        return networkType ?: "none"
    }

    private fun setConnected(value: Boolean) {

        // Equal values stop here, so listeners hear only about real transitions; for example, two
        // broadcasts that both report connected notify once.
        if (value == connected) {
            LogUtil.error("NetworkUtil", "网络连接状态未变化")
            return
        }

        connected = value
        LogUtil.info("NetworkUtil", "网络连接状态变化: isConnected = $value")
        listeners.forEach { it.onConnectionChanged(value) }
    }

    private fun updateNetworkType(type: String?) {

        // The comparison is on the string: "wifi" to "wifi" is no change, while "wifi" to "mobile"
        // notifies type listeners.
        if (type == networkType) {
            LogUtil.error("NetworkUtil", "网络连接类型未变化")
            return
        }

        networkType = type
        LogUtil.info("NetworkUtil", "网络类型变化: networkType = $type")
        // Type listeners receive no argument; getNetworkType now returns the newly cached value.
        typeListeners.forEach(NetworkTypeListener::onNetworkTypeChanged)
    }

    fun registerReceiver(context: Context) {

        // One receiver instance is created and reused by later calls.
        if (receiver == null) {
            receiver = ConnectivityReceiver()
        }

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) return

            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork = manager?.activeNetworkInfo
            // Here a connecting network also counts as connected, whereas checkConnected requires
            // a wifi, cellular or ethernet transport.
            val isConnected = activeNetwork?.isConnectedOrConnecting == true
            // A missing manager yields "none", which is recorded like any other type.
            val type = manager?.let { resolveNetworkType(it) } ?: "none"

            // 更新连接状态：状态变更时各 ConnectionListener 会回调 onConnectionChanged
            setConnected(isConnected)
            // 更新网络类型：类型变更时各 NetworkTypeListener 会回调 onNetworkTypeChanged
            updateNetworkType(type)
        }
    }

    /** 根据活跃网络能力解析类型："wifi" | "mobile" | "none" */
    private fun resolveNetworkType(connectivityManager: ConnectivityManager): String {

        val activeNetwork = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
        // Wifi is checked first, so a network with both wifi and cellular transports is labelled
        // "wifi". Ethernet and all other transports, or no capabilities at all, give "none".
        return when {
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "none"
        }
    }

    fun checkConnected(context: Context): Boolean {
        // Each missing piece returns false early: no service, no active network, or no
        // capabilities.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false

        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Ethernet counts as connected here, even though resolveNetworkType labels it "none".
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
               networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
               networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
