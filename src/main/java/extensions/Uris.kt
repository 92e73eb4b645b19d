@file:JvmName("UrisKt")

package extensions

import android.net.Uri
import androidx.core.net.toUri
import java.io.File

/** The file: URI of this file. */
val File.uri: Uri
    get() = toUri()

/** The file: URI of the file at [path]. */
fun uriFromPath(path: String): Uri = File(path).toUri()
