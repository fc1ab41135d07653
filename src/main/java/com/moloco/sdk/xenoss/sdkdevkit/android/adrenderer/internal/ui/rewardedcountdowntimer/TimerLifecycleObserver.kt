/*
 * Ties the countdown timer's visibility and animation to lifecycle events: on start it shows the
 * timer only while progress remains above zero, and on stop it hides the timer and halts the
 * animation.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TimerLifecycleObserver(
    private val scope: CoroutineScope,
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val visibleState: MutableState<Boolean>,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                val currentProgress = animatable.value
                // With progress at 0 or below, the timer stays hidden when the owner starts again.
                if (currentProgress > 0) {
                    visibleState.value = true
                }
            }
            Lifecycle.Event.ON_STOP -> {
                visibleState.value = false
                // stop() suspends, so it must run in a coroutine launched on the given scope
                // rather than directly in this callback.
                scope.launch {
                    onStopAnimationCoroutine(animatable)
                }
            }
            else -> {
            }
        }
    }
}
