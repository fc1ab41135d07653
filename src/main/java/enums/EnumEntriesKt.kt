package enums

/**
 * Returns a new read-only list backed by the given enum entries array.
 *
 * The returned instance is serializable; it is written out through [EnumEntriesSerialized],
 * which resolves back to a list of the enum class constants.
 */
public fun <E : Enum<E>> asEnumEntries(entries: Array<E>): List<E> =
    EnumEntriesList(entries)
