package image.mapper

import android.content.ContentResolver
import android.net.Uri
import androidx.core.net.toUri
import coil.request.n_2
import image.mapper.d_2

class AndroidResourceUriMapper : d_2<Uri, Uri> {

    override fun a(uri: Uri, options: n_2): Uri? {
        // Other URI shapes return null.
        if (!isAndroidResourceUri(uri)) {
            return null
        }

        val authority = uri.authority.orEmpty()
        val resources = options.g().packageManager.run {
            getResourcesForApplication(authority)
        }
        val id = resources.getIdentifier(uri.pathSegments[1], uri.pathSegments[0], authority)
        // getIdentifier returns 0 when no resource matches, so an unknown name throws
        // IllegalStateException instead of returning null.
        check(id != 0) { "Invalid android.resource URI: $uri" }

        return "android.resource://$authority/$id".toUri()
    }

    private fun isAndroidResourceUri(uri: Uri): Boolean {
        return uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE &&
            uri.authority.orEmpty().isNotBlank() &&
            uri.pathSegments.size == 2
    }
}
