package image.mapper

import android.net.Uri
import androidx.core.net.toUri
import coil.request.n_2
import image.mapper.d_2

class StringUriMapper : d_2<String, Uri> {

    /**
     * Always returns a Uri, so no string is rejected here.
     */
    override fun a(data: String, options: n_2): Uri {
        return data.toUri()
    }
}
