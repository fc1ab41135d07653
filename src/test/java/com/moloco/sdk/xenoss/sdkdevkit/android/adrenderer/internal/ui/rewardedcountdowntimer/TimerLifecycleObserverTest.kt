/*
 * A test drives Moloco's TimerLifecycleObserver through lifecycle events around a countdown run by
 * Compose's Animatable under runBlocking. animateTo needs a MonotonicFrameClock in the coroutine
 * context, which the frames object supplies. A LifecycleRegistry sends ON_START and ON_STOP, and
 * the test checks the timer's visible state after each.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Moloco's rewarded countdown: the timer's lifecycle observer around a countdown that Animatable runs. */
class TimerLifecycleObserverTest {
    /** A frame every 16 ms, as the screen's frame clock would give. */
    private val frames = object : MonotonicFrameClock {
        // Each frame is 16 ms after the last, so the 200 ms tween below takes about 13 frames.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
            delay(16)
            return onFrame(System.nanoTime())
        }
    }

    @Test
    fun countdownRunsFromItsProgressToZeroAndTheTimerStaysHiddenAfterIt() = runBlocking(frames) {
        // The countdown starts halfway through, at 0.5.
        val progress = Animatable(0.5f)
        val visible = mutableStateOf(false)
        // createUnsafe skips the registry's main-thread checks, so events can be sent from
        // runBlocking's thread.
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
        owner.lifecycle.addObserver(TimerLifecycleObserver(this, progress, visible))

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(true, visible.value)
        // join() waits until the animation reaches 0.
        launch { progress.animateTo(0f, tween(200, easing = LinearEasing)) }.join()
        assertEquals(0f, progress.value)
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(false, visible.value)
        // A start after the countdown has finished must leave the timer hidden.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(false, visible.value)
    }
}
