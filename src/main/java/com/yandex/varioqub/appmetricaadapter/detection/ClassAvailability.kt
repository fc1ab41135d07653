/*
 * Reports whether a class can be loaded by name through this object's own class loader, and
 * returns false instead of passing on any loading failure.
 */
package com.yandex.varioqub.appmetricaadapter.detection

/**
 * Class availability detector
 */
internal object ClassAvailability {

    @JvmStatic
    fun isAvailable(className: String): Boolean {
        return loadClass(className) != null
    }

    @JvmStatic
    private fun loadClass(className: String): Class<*>? {
        return try {
            // Passing false for initialize checks that the class is present without running its
            // static initializers.
            Class.forName(className, false, ClassAvailability::class.java.classLoader)
        } catch (throwable: Throwable) {
            null
        }
    }
}
