/*
 * Serialization proxy that keeps only the enum class, taken from the array's component type, and
 * on read rebuilds the list from that class's current constants.
 */
package enums

import java.io.Serializable

@PublishedApi
internal class EnumEntriesSerialized<E : Enum<E>>(entries: Array<E>) : Serializable {
    companion object {
        private const val serialVersionUID: Long = 0
    }

    @Suppress("UNCHECKED_CAST")
    private val enumClass: Class<E> =
        entries::class.java.componentType as Class<E>

    private fun readResolve(): Any {
        val constants = enumClass.enumConstants
        return asEnumEntries(constants)
    }
}
