package image.mapper

import android.net.Uri
import coil.request.n_2
import coil.util.j_2
import image.mapper.d_2
import java.io.File

class FileUriMapper : d_2<Uri, File> {
    private fun isFileUri(uri: Uri): Boolean {
        // Accepts only scheme-less or file URIs with an absolute path; anything else maps to
        // null.
        return !j_2.q(uri) &&
            (uri.scheme == null || uri.scheme == "file") &&
            uri.path.orEmpty().startsWith('/') &&
            j_2.h(uri) != null
    }

    override fun a(uri: Uri, options: n_2): File? {
        if (!isFileUri(uri)) {
            return null
        }

        // Drops the scheme so toString gives a path that File can use; a file URI's path is
        // decoded, a scheme-less one is a literal path.
        val cleanedUri = if (uri.scheme != null) {
            uri.buildUpon().scheme(null).build()
        } else {
            uri
        }
        return File(if (uri.scheme != null) Uri.decode(cleanedUri.toString()) else cleanedUri.toString())
    }
}
