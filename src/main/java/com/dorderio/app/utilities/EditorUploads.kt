package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.dorderio.app.model.Media
import com.dorderio.core.util.iToast
import com.dorderio.flyers.R
import common.cacheDir
import java.io.File
import java.util.UUID

/*
 * What the editor's photo uploads (EditorUploader) do to a picked photo before it goes to the
 * server: scale, turn and store it in the user's temporary folder, then upload it.
 */

/** The photo's file extension with its dot; see [Media.getExtension]. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Media.extension: String
    get() = getExtension()

/** A new id for a batch of uploads, which the names of its files start with. */
fun newSessionId(): String = UUID.randomUUID().toString()

/**
 * The signed-in user's folder for temporary files (resized photos waiting for their upload), made
 * when missing; null when it can't be made.
 */
val userTemp: File?
    get() = File(cacheDir, "user_temp/" + getUserId().ifEmpty { "guest" }).takeIf { it.isDirectory || it.mkdirs() }

/** This bitmap at [width] × [height] pixels, filtered; this one when it already has that size. */
fun Bitmap.scaled(width: Int, height: Int): Bitmap =
    if (width == this.width && height == this.height) this else Bitmap.createScaledBitmap(this, width, height, true)

/** This bitmap turned by [orientation] degrees clockwise, then mirrored as asked. */
fun Bitmap.rotatedAndFlipped(orientation: Int, flipHorizontally: Boolean, flipVertically: Boolean): Bitmap {
    val matrix = Matrix().apply {
        postRotate(orientation.toFloat())
        postScale(if (flipHorizontally) -1f else 1f, if (flipVertically) -1f else 1f)
    }

    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Stores this bitmap as the file [name] in [folder], as PNG for a ".png" name and as JPEG of
 * [quality] otherwise; the file, or null when it can't be written.
 */
fun Bitmap.saveAsFile(name: String, folder: File, quality: Int): File? = try {
    val file = File(folder, name)
    val format = if (name.endsWith(".png", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

    file.outputStream().use { compress(format, quality, it) }
    file
} catch (t: Throwable) {
    logging.logException(t)
    null
}

/** Tells the user that a picked file could not be read. */
fun notifyFileError(context: Context) = context.iToast(R.string.failed_to_load_image)

/**
 * Uploads [file] into [folder] on the server (see [uploadFileToS3]): as [fileExtension], into
 * [bucket] in [region]; [progress] is told how far it got (false cancels) and [completion] how it
 * ended. The file's URL, known at once.
 */
fun Context.uploadFile(
    file: File,
    folder: String,
    fileExtension: String? = null,
    bucket: String? = null,
    region: String? = null,
    progress: ((Float) -> Boolean)? = null,
    completion: ((state: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)? = null
): String? = if (bucket != null && region != null)
    uploadFileToS3(file, folder, confirmedExtension = fileExtension, bucket = bucket, bucketIdent = region, progress = progress, completion = completion)
else
    uploadFileToS3(file, folder, confirmedExtension = fileExtension, progress = progress, completion = completion)
