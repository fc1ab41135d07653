package extensions

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A memory size in GB as the tier the platforms get: rounded half up to one decimal, so 2.46
 * becomes 2.5 and small changes don't resend it.
 */
fun Double.memoryTier(): Double = BigDecimal.valueOf(this).setScale(1, RoundingMode.HALF_UP).toDouble()
