@file:JvmName("a_2")

package io.ktor.util.cio

import java.nio.ByteBuffer
import ma.b_2
import ma.g_2

/**
 * The getter is exposed to Java callers under the name "a" rather than the default getter name.
 */
@get:JvmName("a")
public val a: g_2<ByteBuffer> = b_2(2048, 4098)
