/*
 * Defines how cookie header values are stored for a URL and how a cookie is read for a URI, and
 * supplies a no-op implementation.
 */
package i.h.a.cookie

import android.net.Uri

interface CookieStore {

    fun setCookies(cookieValues: List<String>?, url: String)

    fun getCookie(uri: Uri): String?

    object NoOpCookieStore : CookieStore {
        override fun setCookies(cookieValues: List<String>?, url: String) = Unit

        // The no-op store keeps nothing, so every lookup returns null.
        override fun getCookie(uri: Uri): String? = null
    }
}
