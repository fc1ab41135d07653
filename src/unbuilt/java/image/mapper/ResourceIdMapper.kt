package image.mapper

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.core.net.toUri
import coil.request.n_2
import image.mapper.d_2

class ResourceIdMapper : d_2<Int, Uri> {

    override fun a(@DrawableRes data: Int, options: n_2): Uri? {
        return if (resourceExists(data, options.g())) {
            "android.resource://${options.g().packageName}/$data".toUri()
        } else {
            null
        }
    }

    private fun resourceExists(
        @DrawableRes resId: Int,
        context: Context,
    ): Boolean = try {
        // Unknown ids throw NotFoundException, which is turned into false.
        context.resources.getResourceEntryName(resId) != null
    } catch (_: Resources.NotFoundException) {
        false
    }
}
