/*
 * Maps a Uri that passes isLocalFile to a File built from its scheme-free text, and returns null
 * for every other Uri, leaving it unmapped.
 */
package app.coil

import android.net.Uri
import coil.util.j_2
import java.io.File

/**
 * A [Mapper] that converts file [Uri]s into [File]s.
 */
class FileUriMapper : Mapper<Uri, File> {

    override fun map(data: Uri, options: coil.request.n_2): File? {
        if (!data.isLocalFile) return null

        // Strip the 'file:' scheme if it exists.
        val uri = if (data.scheme != null) {
            data.buildUpon().scheme(null).build()
        } else {
            data
        }

        return File(uri.toString())
    }

    private val Uri.isLocalFile: Boolean
        get() {
            // All four checks must hold, so besides the j_2 calls, only a missing or file scheme
            // with a path starting at '/' qualifies.
            return !j_2.q(this) && (scheme == null || scheme == "file") && path?.startsWith('/') == true && j_2.h(this) != null
        }
}
