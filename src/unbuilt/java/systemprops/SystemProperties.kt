/*
 * Reads an integer system property prefixed with io.ktor.utils.io., returning the default when it
 * is absent, unparsable or blocked by security.
 */
package systemprops

/**
 * Get system property value.
 * @param name the name of property
 * @param defaultValue value to return if property does not exists
 */
internal fun getIntProperty(name: String, defaultValue: Int): Int {
    val property = try {
        System.getProperty("io.ktor.utils.io.$name")
    } catch (notAllowed: SecurityException) {
        null
    }

    return property?.toIntOrNull() ?: defaultValue
}
