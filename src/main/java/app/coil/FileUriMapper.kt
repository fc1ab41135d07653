/*
 * Maps a Uri that passes isLocalFile to a File built from its scheme-free text, and returns null
 * for every other Uri, leaving it unmapped.
 */
package app.coil

import android.net.Uri
import coil.map.Mapper
import coil.request.Options
import java.io.File

/**
 * A [Mapper] that converts file [Uri]s into [File]s.
 */
class FileUriMapper : Mapper<Uri, File> {

    override fun map(data: Uri, options: Options): File? {
        if (!data.isLocalFile) return null

        // Strip the 'file:' scheme if it exists.
        val uri = if (data.scheme != null) {
            data.buildUpon().scheme(null).build()
        } else {
            data
        }

        return File(if (data.scheme != null) Uri.decode(uri.toString()) else uri.toString())
    }

    private val Uri.isLocalFile: Boolean
        get() {
            // All four checks must hold, so besides the asset check, only a missing or file scheme
            // with a path starting at '/' qualifies. (Coil's own helpers for the asset check and the
            // first path segment are internal to Coil, so their one-line bodies stand here.)
            return !(scheme == "file" && pathSegments.firstOrNull() == "android_asset") && (scheme == null || scheme == "file") && path?.startsWith('/') == true && pathSegments.firstOrNull() != null
        }
}
