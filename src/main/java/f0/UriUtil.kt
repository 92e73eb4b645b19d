package f0

import android.net.Uri

/** Uris made from text */
object UriUtil {
    /** The uri written in [text]; a web address without a scheme (such as "www.example.com") gets "http://" */
    @JvmStatic
    fun toUri(text: String): Uri {
        val trimmed = text.trim()
        return Uri.parse(if (Uri.parse(trimmed).scheme.isNullOrEmpty()) "http://$trimmed" else trimmed)
    }
}
