/*
 * Packs a string map into one string of key, tab, value, NUL entries and unpacks it; an empty map
 * becomes null, and null becomes an empty map.
 */
package util.serial

import androidx.collection.ArrayMap
import diagnostics.ErrorReporter

internal fun Map<String, String>.serialize(): String? {
    if (isEmpty()) {
        return null
    }
    val sb = StringBuilder()
    for ((k, v) in this) {
        sb.append(k).append('\t').append(v).append('\u0000')
    }
    return sb.toString()
}

internal fun deserialize(value: String?): Map<String, String> {
    if (value == null) {
        return emptyMap()
    }
    val parts = value.split('\u0000')
    if (parts.isEmpty()) {
        ErrorReporter.report("Incorrect serialization: empty map should be serialized into null value!")
        return emptyMap()
    }
    val result = ArrayMap<String, String>(parts.size)
    for (part in parts) {
        if (part.isEmpty()) {
            continue
        }
        // Limit 2 splits at the first tab only, so a value may itself contain tabs.
        val keyVal = part.split('\t', limit = 2)
        // A part with no tab is stored under its whole text with an empty value.
        if (keyVal.size == 1) { // Handle empty strings
            result[keyVal[0]] = ""
        } else {
            result[keyVal[0]] = keyVal[1]
        }
    }
    return result
}
