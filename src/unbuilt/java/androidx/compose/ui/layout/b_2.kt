/*
 * Four LayoutModifier extensions each pass their receiver, scope, measurable and size straight to
 * the same-named function on MeasuringIntrinsics.a and return its Int unchanged; they keep no
 * state and need no call order.
 */
@file:JvmName("b_2")

package androidx.compose.ui.layout

fun LayoutModifier.a(
    scope: IntrinsicMeasureScope,
    measurable: IntrinsicMeasurable,
    size: Int
): Int = MeasuringIntrinsics.a.a(this, scope, measurable, size)

fun LayoutModifier.b(
    scope: IntrinsicMeasureScope,
    measurable: IntrinsicMeasurable,
    size: Int
): Int = MeasuringIntrinsics.a.b(this, scope, measurable, size)

fun LayoutModifier.c(
    scope: IntrinsicMeasureScope,
    measurable: IntrinsicMeasurable,
    size: Int
): Int = MeasuringIntrinsics.a.c(this, scope, measurable, size)

fun LayoutModifier.d(
    scope: IntrinsicMeasureScope,
    measurable: IntrinsicMeasurable,
    size: Int
): Int = MeasuringIntrinsics.a.d(this, scope, measurable, size)
