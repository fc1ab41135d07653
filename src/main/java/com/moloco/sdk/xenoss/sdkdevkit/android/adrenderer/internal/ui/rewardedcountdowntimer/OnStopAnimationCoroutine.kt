package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Suspends and stops animation
 *
 * @param animatable current animatable value
 */
internal suspend fun onStopAnimationCoroutine(
    animatable: Animatable<Float, AnimationVector1D>,
) {
    // Animatable.stop suspends, so it must run in a coroutine.
    animatable.stop()
}
