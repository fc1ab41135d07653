/*
 * Source-only annotation for parameters, with the ad-format string keys that such parameters are
 * meant to take.
 */
package com.ss.baselib.base.ad.common.interf

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class AdType {
    companion object{
        const val BANNER="banner"
        const val MRECS="mrecs"
        const val NATIVE="native"
        const val INTER="inter"
        const val REWARD="reward"
        const val OPEN="open"
    }
}
