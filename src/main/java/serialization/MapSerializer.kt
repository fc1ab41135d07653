/*
 * Turns a string map into one flat string and back: each entry is written as key, tab, value, then
 * a NUL character, and an empty map becomes null. deserialize splits on NUL and then on the first
 * tab, so keys must not contain either character and values must not contain NUL.
 */
package serialization

import androidx.collection.ArrayMap

import com.yandex.div.internal.Assert

fun deserialize(serialized: String?): Map<String, String> {
    if (serialized == null) {
        return mapOf()
    }

    // serialize() ends every entry with a NUL, the last one too: drop it, or a blank key would come back
    val properties = serialized.removeSuffix("\u0000").split('\u0000')//NULL
    if (properties.isEmpty()) {
        Assert.fail("Incorrect serialization: empty map should be serialized into null value!")
        return mapOf()
    }

    val result = ArrayMap<String, String>(properties.size)
    for (i in properties.indices) {
        val keyValue = properties[i].split('\t', limit = 2)//水平制表符
        // An entry with no tab gives a single piece, so that key maps to an empty string.
        if (keyValue.size == 1) {
            result[keyValue[0]] = ""
        } else {
            result[keyValue[0]] = keyValue[1]
        }
    }

    return result
}

fun Map<String, String>.serialize(): String? {
    if (isEmpty()) {
        return null
    }
    val sb = StringBuilder()
    for ((key, value) in this) {
        sb.append(key)
        sb.append('\t')
        sb.append(value)
        sb.append('\u0000')
    }

    return sb.toString()
}
