package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.rewardedcountdowntimer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Produces a mutable Float state starting at 1f
 */
object InitialProgressStateFactory : () -> MutableState<Float> {
    /**
     * Each call creates a fresh state, so callers never share progress.
     */
    override fun invoke(): MutableState<Float> = mutableStateOf(1f)
}
