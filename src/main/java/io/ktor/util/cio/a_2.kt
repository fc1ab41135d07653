/*
 * Exposes a shared, reusable pool of ByteBuffer objects for callers.
 */
@file:JvmName("a_2")

package io.ktor.util.cio

import java.nio.ByteBuffer
import io.ktor.utils.io.pool.ByteBufferPool
import io.ktor.utils.io.pool.ObjectPool

@get:JvmName("a")
public val a: ObjectPool<ByteBuffer> = ByteBufferPool(2048, 4098)
