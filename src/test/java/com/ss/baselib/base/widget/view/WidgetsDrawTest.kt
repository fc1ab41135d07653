/*
 * Draws two baselib widgets into bitmaps with native graphics and checks single pixels. A
 * rectangle view must paint its accent near the top edge and leave its middle empty. A ripple
 * layout must paint nothing until a touch down and some main-looper time have passed.
 */
package com.ss.baselib.base.widget.view

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The baselib widgets that no screen shows, each drawn into a bitmap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsDrawTest {
    /**
     * EXACTLY specs force the view to exactly w by h, and the view is then laid out at the origin
     * and drawn into a fresh ARGB_8888 bitmap, whose untouched pixels stay 0, fully transparent.
     */
    private fun View.shot(w: Int, h: Int): Bitmap {
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
    }

    @Test
    fun rectViewDrawsItsAccentSegmentAlongTheTopEdge() {
        val app = RuntimeEnvironment.getApplication()
        // RectView logs through LogUtil, which names its tag after the app that BaseLibApp holds
        com.ss.baselib.BaseLibApp::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, app)
        val shot = RectView(app).shot(500, 300)
        val accent = app.getColor(com.ss.baselib.R.color.colorAccent)
        // Pixel (200, 2) lies two pixels below the top edge, where the accent must be, while the
        // centre (250, 150) must stay transparent.
        assertEquals(accent, shot.getPixel(200, 2))
        assertEquals(0, shot.getPixel(250, 150))
    }

    @Test
    fun rippleLayoutDrawsItsRippleOnlyWhilePressed() {
        val layout = RippleRelativeLayout(RuntimeEnvironment.getApplication(), null)
        // Before any touch the pixel at (60, 60) is still 0.
        assertEquals(0, layout.shot(200, 200).getPixel(60, 60))
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60f, 60f, 0))
        // Advances the main looper by 300 ms so that work posted by the touch has run before the
        // second shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNotEquals(0, layout.shot(200, 200).getPixel(60, 60))
    }
}
