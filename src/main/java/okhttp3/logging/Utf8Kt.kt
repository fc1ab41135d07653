package okhttp3.logging

import java.io.EOFException
import okio.Buffer

/** Returns true if the body in question probably contains human readable text. */
internal fun Buffer.isProbablyUtf8(): Boolean {
  try {
    val prefix = Buffer()
    // Only the first 64 bytes are copied, so checking a large body costs no more than checking a
    // short one.
    val byteCount = size.coerceAtMost(64)
    copyTo(prefix, 0, byteCount)
    // At most 16 code points are inspected; any control character that is not whitespace marks the
    // body as binary.
    for (i in 0..15) {
      if (prefix.exhausted()) {
        break
      }
      val codePoint = prefix.readUtf8CodePoint()
      if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
        return false
      }
    }
    return true
  } catch (_: EOFException) {
    return false // Truncated UTF-8 sequence.
  }
}
