/*
 * Reads an integer system property under a fixed prefix, falling back to the default when it is
 * missing, not a number, or access is denied.
 */
package config

object PropertyReader {
    @JvmStatic
    fun getIntProperty(name: String, default: Int): Int = try {
        System.getProperty("io.ktor.utils.io.$name")?.toIntOrNull() ?: default
    } catch (accessControlException: SecurityException) {
        // ignore
        default
    }
}
