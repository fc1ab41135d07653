/*
 * Resolves an android.resource Uri of the form package/type/name to package/numeric-id by asking
 * that package's resources for the identifier, and returns null for Uris of any other shape.
 */
package app.coil

import android.content.ContentResolver
import android.net.Uri
import coil.map.Mapper
import coil.request.Options

/**
 * A [Mapper] that converts android resource [Uri]s into resource id [Uri]s.
 */
class AndroidResourceUriMapper : Mapper<Uri, Uri> {
    override fun map(data: Uri, options: Options): Uri? {
        if (!data.isAndroidResourceUri()) return null

        // Check to make sure the resource id is valid.
        val packageName = data.authority ?: ""
        val resId = with(data) {
            options.context
                .packageManager
                .getResourcesForApplication(packageName)
                .run { getIdentifier(pathSegments[1], pathSegments[0], packageName) }
        }
        // getIdentifier yields 0 when the name is unknown, so a well-formed but unresolvable Uri
        // throws IllegalStateException rather than returning null.
        check(resId != 0) { "Invalid android.resource URI: $data" }
        return Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://$packageName/$resId")
    }

    private fun Uri.isAndroidResourceUri(): Boolean {
        return scheme == ContentResolver.SCHEME_ANDROID_RESOURCE
                && !authority.isNullOrBlank()
                && pathSegments.size == 2
    }
}
