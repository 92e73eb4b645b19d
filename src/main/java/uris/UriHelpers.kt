package uris

import android.net.Uri

/** Uri helpers for the Java screens, as static calls */
object UriHelpers {
    /** [url] as a [Uri] ([Uri.parse]) */
    @JvmStatic
    fun toUri(url: String): Uri = Uri.parse(url)
}
