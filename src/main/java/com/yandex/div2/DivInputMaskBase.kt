/*
 * Declares one read-only string property for input mask types to expose.
 */
package com.yandex.div2

interface DivInputMaskBase {
    val rawTextVariable: String
}
