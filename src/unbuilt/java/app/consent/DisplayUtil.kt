/*
 * Reads screen facts from Android's display APIs: density DPI, the physical diagonal in inches,
 * and the pixel resolution as a "width_height" string. The methods hold no state and do not depend
 * on each other. Each catches exceptions instead of throwing, returning 0, 0.0, or values from
 * resources.displayMetrics.
 */
package app.consent

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.pow
import kotlin.math.sqrt

object DisplayUtil {

    /**
     * 获取 屏幕密度DPI 值
     */
    fun getDensityDpi(context: Context): Int {
        return try {
            context.resources.displayMetrics.densityDpi
        } catch (e: Exception) {
            // 0 marks a failed read, since a real density is always positive.
            0
        }
    }

    /**
     * 获取 屏幕尺寸英寸 描述，公式：sqrt((宽/xdpi)² + (高/ydpi)²)，保留一位小数
     */
    @SuppressLint("DefaultLocale")
    fun getScreenInch(context: Context): Double {

        return try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            val point = Point()
            // getRealSize gives the full display size in pixels; metrics is used only for its xdpi
            // and ydpi.
            display.getRealSize(point)
            val (width, height) = point.let { it.x to it.y }
            val widthInches = width / metrics.xdpi
            val heightInches = height / metrics.ydpi
            String.format(java.util.Locale.US, "%.1f", sqrt(widthInches.pow(2) + heightInches.pow(2))).toDouble()
        } catch (e: Exception) {
            // This is logged only when LogUtil.enabled is true; callers still get 0.0.
            LogUtil.logException("DisplayUtil", "getScreenInch error", e)
            0.0
        }
    }
    /**
     * 获取 屏幕分辨率 描述，格式：宽_高
     */
    fun getScreenSize(context: Context): String {
        // 分辨率 单位像素，可转换为dp   1dp = (dpi/160)px
        val height = try {
            // From API 30 the value is the current window's bounds, which can be smaller than the
            // display in multi-window mode. Older versions read the default display's metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val metrics = windowManager.currentWindowMetrics
                    metrics.bounds.height()
                } catch (e: Exception) {
                    // If the window lookup fails, the value comes from the resources' display
                    // metrics instead.
                    context.resources.displayMetrics.heightPixels
                }
            } else {
                val metrics = DisplayMetrics()
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.defaultDisplay.getMetrics(metrics)
                    metrics.heightPixels
                } catch (e: Exception) {
                    context.resources.displayMetrics.heightPixels
                }
            }
        } catch (e: Exception) {
            context.resources.displayMetrics.heightPixels
        }

        // Width runs the same lookup chain separately, so each dimension queries the WindowManager
        // on its own.
        val width = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val metrics = windowManager.currentWindowMetrics
                    metrics.bounds.width()
                } catch (e: Exception) {
                    context.resources.displayMetrics.widthPixels
                }
            } else {
                val metrics = DisplayMetrics()
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.defaultDisplay.getMetrics(metrics)
                    metrics.widthPixels
                } catch (e: Exception) {
                    context.resources.displayMetrics.widthPixels
                }
            }
        } catch (e: Exception) {
            context.resources.displayMetrics.widthPixels
        }

        // Example: a window 1080 wide and 2340 tall yields "1080_2340".
        return "${width}_${height}"
    }
}
