// Stand-in for DivKit's logger (outside code no registry serves): HistogramCallFilter logs through it.
package logging

import android.util.Log

object Logger {
    fun isEnabled(): Boolean = true

    fun log(message: String) {
        Log.d("Logger", message)
    }
}
