/*
 * Each of the four functions calls the receiver's three-argument a with the scope rewrapped as an
 * IntrinsicsMeasureScope of the same layout direction, every measurable wrapped as a
 * DefaultIntrinsicMeasurable, and constraints built from the one given size, then reads back a
 * single dimension of the result. The functions taking a width return a height, and those taking a
 * height return a width; none keeps state.
 */
@file:JvmName("c_2")

package androidx.compose.ui.layout

import androidx.compose.ui.unit.ConstraintsKt

fun MeasurePolicy.c(
    measureScope: IntrinsicMeasureScope,
    measurables: List<IntrinsicMeasurable>,
    width: Int
): Int = this.a(
    IntrinsicsMeasureScope(measureScope, measureScope.layoutDirection),
    measurables.map { DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Min, IntrinsicWidthHeight.Height) },
    // only maxWidth is given, the other bounds keep their defaults
    ConstraintsKt.b(0, width, 0, 0, 13, null)
).height

fun MeasurePolicy.d(
    measureScope: IntrinsicMeasureScope,
    measurables: List<IntrinsicMeasurable>,
    height: Int
): Int = this.a(
    IntrinsicsMeasureScope(measureScope, measureScope.layoutDirection),
    measurables.map { DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Min, IntrinsicWidthHeight.Width) },
    // only maxHeight is given, the other bounds keep their defaults
    ConstraintsKt.b(0, 0, 0, height, 7, null)
).width

/**
 * Differs from c only in tagging each measurable Max instead of Min, so the same width can give a
 * different height.
 */
fun MeasurePolicy.a(
    measureScope: IntrinsicMeasureScope,
    measurables: List<IntrinsicMeasurable>,
    width: Int
): Int = this.a(
    IntrinsicsMeasureScope(measureScope, measureScope.layoutDirection),
    measurables.map { DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Max, IntrinsicWidthHeight.Height) },
    ConstraintsKt.b(0, width, 0, 0, 13, null)
).height

/**
 * Differs from d only in the Max tag on each measurable.
 */
fun MeasurePolicy.b(
    measureScope: IntrinsicMeasureScope,
    measurables: List<IntrinsicMeasurable>,
    height: Int
): Int = this.a(
    IntrinsicsMeasureScope(measureScope, measureScope.layoutDirection),
    measurables.map { DefaultIntrinsicMeasurable(it, IntrinsicMinMax.Max, IntrinsicWidthHeight.Width) },
    ConstraintsKt.b(0, 0, 0, height, 7, null)
).width
