/*
 * Adapts SensorsABTest into a plain function of key, default and callback, and forwards each call
 * unchanged to fastFetchABTest.
 */
package abtest

import com.sensorsdata.abtest.OnABTestReceivedData
import com.sensorsdata.abtest.SensorsABTest

internal class FastFetchABTestAdapter(private val sensorsABTest: SensorsABTest) :
    (String, Any?, OnABTestReceivedData<Any?>?) -> Unit {
    override fun invoke(key: String, defaultValue: Any?, onReceivedData: OnABTestReceivedData<Any?>?) {
        sensorsABTest.fastFetchABTest(key, defaultValue, onReceivedData)
    }
}
