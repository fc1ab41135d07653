package com.ss.baselib

import android.app.Application
import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.ss.baselib.base.util.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildSetupTest {
    @Test
    fun manifestAndGivenResourceIdsAgree() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("com.milavia.brain.game", app.packageName)
        assertEquals("1.1.0", app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        assertEquals(0x7f12020c, R.string.network_error)
        assertTrue(app.getString(R.string.network_error).isNotEmpty())
        assertTrue(LayoutInflater.from(app).inflate(R.layout.activity_base_launch, null) is FrameLayout)
    }

    @Test
    fun timeDistanceCountsCalendarDaysEitherWay() {
        val late = Calendar.getInstance().apply { set(2024, 0, 1, 23, 59) }.time
        val early = Calendar.getInstance().apply { set(2024, 0, 2, 0, 1) }.time
        assertEquals(1, TimeUtils.getTimeDistance(late, early))
        assertEquals(1, TimeUtils.getTimeDistance(early, late))
    }
}
