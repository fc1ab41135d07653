/*
 * Turns a drawable resource id into an android.resource URI for the image loader, or returns null
 * when the id names no resource in the context's resources.
 */
package image.mapper

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.core.net.toUri
import coil.map.Mapper
import coil.request.Options

class ResourceIdMapper : Mapper<Int, Uri> {

    override fun map(@DrawableRes data: Int, options: Options): Uri? {
        return if (resourceExists(data, options.context)) {
            "android.resource://${options.context.packageName}/$data".toUri()
        } else {
            null
        }
    }

    private fun resourceExists(
        @DrawableRes resId: Int,
        context: Context,
    ): Boolean = try {
        // getResourceEntryName throws NotFoundException for an unknown id, which becomes false.
        context.resources.getResourceEntryName(resId) != null
    } catch (_: Resources.NotFoundException) {
        false
    }
}
