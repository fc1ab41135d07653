/*
 * Reads display figures from an Android Context: density dpi, the physical diagonal in inches, and
 * the pixel resolution as a width_height string. Each method catches exceptions and falls back
 * instead of throwing. Density falls back to 0, and the diagonal is logged and set to 0.0.
 * Resolution falls back to the Resources display metrics, separately for each axis.
 */
package app.util

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

object DisplayUtil {
    /**
     * 获取屏幕显示密度
     * @param context 上下文
     * @return 显示密度整数
     */
    fun getDensityDpi(context: Context): Int {
        return try {
            context.resources.displayMetrics.densityDpi
        } catch (e: Exception) {
            0  // 异常时默认返回0
        }
    }

    /**
     * 获取屏幕尺寸（返回屏幕对角线尺寸），保留1位小数
     * @param context 上下文
     * @return 屏幕尺寸数值
     */
    fun getScreenInch(context: Context): Double {
        return try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay

            // 1. 获取显示度量
            val dm = DisplayMetrics().apply {
                display.getMetrics(this)
            }

            // 2. 获取真实的屏幕尺寸（考虑虚拟导航栏）
            val screenSize = Point()
            // getRealSize gives the full panel size including system bars, while getMetrics
            // supplies the per-axis physical dpi used to turn pixels into inches.
            display.getRealSize(screenSize)

            // 3. 计算物理尺寸（英寸）
            val (pw,ph)=screenSize.x to screenSize.y
            // Worked example: 1080x2400 pixels at xdpi and ydpi of 400 give 2.7 by 6.0 inches, a
            // diagonal of about 6.58, which is returned as 6.6.
            val ww = pw / dm.xdpi
            val hh = ph / dm.ydpi

            // 4. 计算对角线并格式化
            val diagonal = sqrt(ww.pow(2) + hh.pow(2))
            String.format(Locale.US, "%.1f", diagonal).toDouble()
        } catch (e: Exception) {
            LogUtil.EX("DisplayUtil","getScreenInch error",e)
            0.0
        }
    }

    /**
     * 获取屏幕分辨率
     * @param context 上下文
     * @return 屏幕分辨率字符串，默认格式为 宽_高
     */
    fun getScreenSize(context: Context): String {
        val height = try {
            // On API 30 (R) and later, the height comes from the bounds of the current window
            // metrics; older versions fill DisplayMetrics from the default display. Any failure in
            // either branch falls back to the Resources display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.currentWindowMetrics.bounds.height()
                } catch (e: Exception) {
                    context.resources.displayMetrics.heightPixels
                }
            } else {
                val dm = DisplayMetrics()
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.defaultDisplay.getMetrics(dm)
                    dm.heightPixels
                } catch (e: Exception) {
                    context.resources.displayMetrics.heightPixels
                }
            }
        } catch (e: Exception) {
            context.resources.displayMetrics.heightPixels
        }
        // Width repeats the height lookup on its own, so the two numbers come from separate
        // queries with their own fallbacks.
        val width = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.currentWindowMetrics.bounds.width()
                } catch (e: Exception) {
                    context.resources.displayMetrics.widthPixels
                }
            } else {
                val dm = DisplayMetrics()
                try {
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    windowManager.defaultDisplay.getMetrics(dm)
                    dm.widthPixels
                } catch (e: Exception) {
                    context.resources.displayMetrics.widthPixels
                }
            }
        } catch (e: Exception) {
            context.resources.displayMetrics.widthPixels
        }
        // Example: a window 1080 pixels wide and 2400 high yields "1080_2400", width first.
        return "${width}_${height}"
    }
}
