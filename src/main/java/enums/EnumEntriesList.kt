/*
 * Exposes an enum's constant array as a read-only list whose lookups go by ordinal instead of
 * scanning, and serializes as a proxy that holds only the enum class.
 */
package enums

import java.io.Serializable

@PublishedApi
internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), Serializable {
    override val size: Int
        get() = entries.size

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Index $index out of bounds for size ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: T): Int = indexOfEnum(element)

    fun indexOfEnum(element: T): Int {
        val ordinal = element.ordinal
        // Relies on each constant sitting at the index equal to its ordinal; a constant outside
        // the array, or in another slot, gives -1.
        return if (entries.getOrNull(ordinal) != element) -1 else ordinal
    }

    override fun lastIndexOf(element: T): Int = lastIndexOfEnum(element)

    fun lastIndexOfEnum(element: T): Int = indexOf(element)

    override fun contains(element: T): Boolean = containsEnum(element)

    fun containsEnum(element: T): Boolean = entries.getOrNull(element.ordinal) == element

    private fun writeReplace(): Any {
        return EnumEntriesSerialized(entries)
    }
}
