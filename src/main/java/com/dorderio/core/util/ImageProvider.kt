/*
 * Turns images picked from a gallery or taken by the camera into private temporary copies in the
 * app's files directory, and describes each copy with an ImageInfo. fetchImage runs the work in
 * the background behind a progress dialog, picks fromUri or fromIntent from the shape of the
 * result intent, and hands the ImageInfo to a callback on the UI thread. Both paths go through
 * createImage, which decodes the bitmap, re-encodes it to a fresh temp file and reads EXIF.
 * fillFrom then fills whatever fields EXIF left unset. The provider half serves one file named
 * "image" at contentUri, which the camera writes into; onCreate must run before any companion call
 * that reads contentUri.
 */
package com.dorderio.core.util

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import core.R
import common.defaultFilesDir
import logging.log as logMessage
import logging.logException as logStackTrace
import logging.logError as reportError
import logging.logWarning as reportWarning
import logging.stackTraceString
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.print as describeWithDefaults
import com.dorderio.core.util.showProgressDialog as showProgress
import com.dorderio.core.util.alert as createAlertBuilder
import com.dorderio.core.util.showWithContentDescriptions as display

class ImageProvider : MediaProvider() {

    companion object {
        /**
         * Set in onCreate; both the capture intent and fetchImage's camera branch depend on it.
         */
        lateinit var contentUri: Uri
        val imageMimeTypes = arrayOf("image/jpeg", "image/svg+xml", "image/png", "image/gif", "image/bmp", "image/tiff", "image/x-icon", "image/webp")
        val galleryMimeTypes = arrayOf("image/*", "video/*")

        /**
         * Width and height start as the decoded bitmap size and may be replaced from EXIF; zero in
         * fileSize or dateTaken means not yet known, which is what fillFrom checks.
         */
        class ImageInfo(
            val uri: Uri,
            val png: Boolean,
            var width: Int,
            var height: Int
        ) {
            var fileSize = 0
            // Clockwise degrees taken from EXIF, one of 0, 90, 180 or 270.
            var rotation = 0
            var flippedHorizontally = false
            var flippedVertically = false
            var dateTaken: Long = 0

            /** Same as [png]: whether the picture is a PNG */
            val isPng: Boolean
                get() = png
        }

        /**
         * Copies a picked image by URI, trying the content URI first and then the resolved file
         * path.
         */
        fun fromUri(uri: Uri, context: Context): ImageInfo? {
            val (resolvedMedia, firstResolutionError) = MediaProvider.getExternalMedia(uri, context, true)

            val name = try {
                DocumentFile.fromSingleUri(context, uri)?.name?.takeIf { it.isNotEmpty() } ?: resolvedMedia.path
            } catch (t: Throwable) {
                reportError(t)
                resolvedMedia.path
            }

            // Anything not named .jpg or .jpeg is re-encoded as PNG, so "photo.webp" becomes a PNG
            // copy and "IMG.JPG" stays JPEG.
            val png = !name.endsWith(".jpg", true) && !name.endsWith(".jpeg", true)

            // A lower log priority is used when a second attempt through the file path is still
            // possible.
            var imageInfo = createImage(
                uri,
                createTempFileName(png),
                png,
                context,
                logPriority = if (resolvedMedia.path.isEmpty()) 6 else 5
            )

            if (imageInfo == null && resolvedMedia.path.isNotEmpty())
                imageInfo = createImage(Uri.fromFile(File(resolvedMedia.path)), createTempFileName(png), png, context)

            // The resolution error counts as an error only if both attempts failed; otherwise it
            // is logged as a warning.
            if (firstResolutionError != null) {
                if (imageInfo == null)
                    reportError(firstResolutionError)
                else
                    reportWarning(firstResolutionError)
            }

            // Runs after readExif, so EXIF values win and resolved metadata fills only the gaps.
            imageInfo?.fillFrom(resolvedMedia)

            return imageInfo
        }

        /**
         * Reads the camera output the capture intent wrote to contentUri and always saves it as
         * JPEG.
         */
        fun fromIntent(context: Context, data: Intent?): ImageInfo? {
            var imageInfo = createImage(contentUri, createTempFileName(false), false, context, data)

            if (imageInfo != null) {
                val (resolvedMedia, firstResolutionError) = MediaProvider.getExternalMedia(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    context,
                    true
                )

                if (firstResolutionError != null)
                    reportWarning(firstResolutionError)

                imageInfo.fillFrom(resolvedMedia)
            }

            return imageInfo
        }

        /**
         * Decodes the source, writes it to path in filesDir at quality 100, and returns an
         * ImageInfo for the copy, or null if no bitmap could be obtained or written.
         */
        fun createImage(
            uri: Uri,
            path: String,
            png: Boolean,
            context: Context,
            data: Intent? = null,
            logPriority: Int = 6
        ): ImageInfo? {
            var imageInfo: ImageInfo? = null

            // Clears earlier temp copies first, so only the newest copy made here survives.
            deleteTemporaryFiles(context)

            var bitmap: Bitmap? = null
            var ioException: IOException? = null

            try {
                bitmap = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            } catch (t: Throwable) {
                if (t is IOException) {
                    logMessage(3, stackTraceString(t))
                    ioException = t
                } else
                    logStackTrace(6, t)
            }

            // Fallback for sources BitmapFactory cannot decode, such as videos picked through the
            // gallery MIME types.
            if (bitmap == null) {
                bitmap = ThumbnailUtils.createVideoThumbnail(uri.path!!, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
            }

            // The IOException is logged at the caller's priority only when this fallback also
            // produced nothing.
            if (ioException != null && bitmap == null)
                logStackTrace(logPriority, ioException)

            // Last resort is the bitmap some camera apps put in the "data" extra; the failed
            // full-size read is still reported.
            if (bitmap == null && data != null && data.hasExtra("data")) {
                try {
                    reportError(Exception("Failed to create full size image from intent ${data.describeWithDefaults()}"))
                    bitmap = data.getParcelableExtra("data")
                } catch (t: Throwable) {
                    logStackTrace(6, t)
                }
            }

            bitmap?.let { image ->
                try {
                    context.openFileOutput(path, Context.MODE_PRIVATE).use {
                        image.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
                    }

                    val newUri = Uri.fromFile(File(context.filesDir, path))

                    imageInfo = ImageInfo(
                        newUri,
                        png,
                        image.width,
                        image.height
                    )

                    // The re-encoded bitmap carries no EXIF, so orientation, size and date are
                    // read from the original source.
                    try {
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            imageInfo?.readExif(input)
                        }
                    } catch (t: Throwable) {
                        logStackTrace(6, t)
                    }
                } catch (t: Throwable) {
                    logStackTrace(6, t)
                }
            }

            return imageInfo
        }

        /**
         * Returns the ParseException for an unreadable date, or null otherwise; other exceptions
         * pass to the caller.
         */
        fun ImageInfo.readExif(input: InputStream): ParseException? {
            try {
                val exifInterface = ExifInterface(input)

                val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

                rotation = 0

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270

                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flippedHorizontally = true
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> flippedVertically = true
                    // Transpose and transverse are stored as a horizontal flip plus a rotation.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        flippedHorizontally = true
                        rotation = 270
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        flippedHorizontally = true
                        rotation = 90
                    }
                }

                width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, width)
                height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, height)

                // Swaps to the displayed size: a 4000x3000 image with ROTATE_90 ends up 3000 wide
                // and 4000 high.
                if (rotation == 90 || rotation == 270) {
                    val oldWidth = width
                    width = height
                    height = oldWidth
                }

                val dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME)

                // A missing date, or one at or before the epoch, becomes the current time.
                dateTaken = if (dateString != null) {
                    val date = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(dateString)

                    val timeInMillis = date?.time
                        ?.takeIf { it > 0 }
                        ?: System.currentTimeMillis()

                    timeInMillis
                } else System.currentTimeMillis()
            } catch (e: ParseException) {
                // On a bad date, dateTaken keeps its earlier value, which fillFrom later replaces
                // if it is zero.
                logStackTrace(5, e)
                return e
            }

            return null
        }

        fun deleteTemporaryFiles(context: Context?) {
            // Remove leftover temporary images
            val filesDir = context?.filesDir ?: defaultFilesDir
            if (filesDir.isDirectory)
                // Matches only names shaped like createTempFileName output, so other files in
                // filesDir are kept.
                filesDir.list()?.asSequence()?.filter { it.matches(Regex("temp_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.(jpg|png)")) }?.forEach {
                    File(filesDir, it).delete()
                }
        }

        /** Reads the picture a picker gave back in [data] ([fetchImage]) */
        fun handleActivityResult(data: Intent?, activity: Activity, titleRes: Int, action: (ImageInfo?) -> Unit) =
            fetchImage(data, activity, titleRes, action)

        /**
         * If showProgress returns no dialog, nothing runs and action is never called.
         */
        fun fetchImage(data: Intent?, activity: Activity, titleRes: Int, action: (ImageInfo?) -> Unit) {
            activity.showProgress(titleRes)?.let { progressDialog ->
                val progress = WeakReference(progressDialog)

                activity.runAsync {
                    try {
                        // Set when fromUri fails and read-storage permission is missing; the user
                        // then gets a permission prompt rather than an error report.
                        var permissionError = false

                        // Camera captures and intents pointing at our own content URI are read back from contentUri
                        val scannedImage: ImageInfo? = if (
                            data != null && data.action != MediaStore.ACTION_IMAGE_CAPTURE &&
                            data.dataString?.let { it.startsWith(contentUri.toString()) } != true
                        ) {
                            // An intent without a data URI or stream is read as camera output only
                            // when it has no action; otherwise the result is null.
                            if (data.data == null && !data.hasExtra(Intent.EXTRA_STREAM)) {
                                if (data.action == null)
                                    fromIntent(weakRef.get() ?: return@runAsync, data)
                                else
                                    null
                            } else {
                                val uri = data.getUri()!!
                                val image = fromUri(uri, weakRef.get() ?: return@runAsync)
                                if (image == null)
                                    permissionError = !(weakRef.get() ?: return@runAsync).isPermissionGranted(READ_EXTERNAL_STORAGE)
                                image
                            }
                        } else {
                            fromIntent(weakRef.get() ?: return@runAsync, data)
                        }

                        // Registers the new copy with the media scanner; a null result is reported
                        // unless the cause was the missing permission.
                        if (scannedImage != null)
                            weakRef.get()?.scanMediaFile(scannedImage.uri)
                        else if (!permissionError)
                            reportError(Exception("Failed to create image from intent ${data?.describeWithDefaults()}"))

                        // Results are delivered only while the dialog is still showing, so if it
                        // was dismissed earlier, action is never called.
                        progress.get()?.takeIf { it.isShowing }?.let {
                            uiThread { a ->
                                progress.get()?.dismissSafely()

                                if (!permissionError)
                                    action(scannedImage)
                                else
                                    a.createAlertBuilder(R.string.image_requires_storage_permission) {
                                        // OK only requests the permission with request code 0 and
                                        // does not call action; Cancel calls it with the null
                                        // result.
                                        positiveButton(android.R.string.ok) { a.requestPermissions(0, READ_EXTERNAL_STORAGE) }
                                        negativeButton(android.R.string.cancel) { action(scannedImage) }
                                    }.display()
                            }
                        }
                    } catch (t: Throwable) {
                        logStackTrace(6, t)

                        // On any failure the dialog is closed and the callback gets null, under
                        // the same still-showing condition.
                        progress.get()?.takeIf { it.isShowing }?.let {
                            uiThread {
                                progress.get()?.dismissSafely()
                                action(null)
                            }
                        }
                    }
                }
            }
        }

        /**
         * The camera writes its full-size picture through openFile into the "image" file, which
         * needs the write grant.
         */
        fun createCaptureIntent() =
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        .putExtra(MediaStore.EXTRA_OUTPUT, contentUri)

        /**
         * image chooses the still-image MIME list; otherwise images and videos are both offered.
         */
        fun createPickIntent(image: Boolean) =
                Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_MIME_TYPES, if (image) imageMimeTypes else galleryMimeTypes)

        /**
         * Random UUID names keep copies from colliding, and their format is what
         * deleteTemporaryFiles matches.
         */
        fun createTempFileName(png: Boolean) = "temp_${UUID.randomUUID()}.${if (png) "png" else "jpg"}"

        /**
         * Fills only unset fields, so a rotation of 0 from EXIF is also replaced by the resolved
         * orientation.
         */
        fun ImageInfo.fillFrom(resolvedMedia: MediaProvider.MediaInfo) {
            if (fileSize == 0) fileSize = resolvedMedia.fileSize
            if (rotation == 0) rotation = resolvedMedia.orientation
            if (width < 1) width = resolvedMedia.width
            if (height < 1) height = resolvedMedia.height
            if (dateTaken == 0L) dateTaken = resolvedMedia.dateTaken
            // Applies when the resolved date was also zero or negative.
            if (dateTaken < 1L) dateTaken = System.currentTimeMillis()
        }
    }

    override fun getType(uri: Uri) = "image/*"

    override fun onCreate(): Boolean {
        // The authority is the package name, so the manifest entry for this provider must use the
        // same authority.
        contentUri = Uri.parse("content://${context!!.packageName}/")

        return try {
            // Creates an empty backing file up front so openFile can open it before anything has
            // been written.
            val file = File(context!!.filesDir, "image")
            if (!file.exists())
                file.createNewFile()
            Uri.fromFile(file)

            context!!.contentResolver?.notifyChange(contentUri, null)

            true
        } catch (e: IOException) {
            logStackTrace(6, e)
            Uri.parse("")
            false
        }
    }

    /**
     * Opens the file read-write whatever mode is asked for, and throws if onCreate never created
     * it.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.filesDir, "image")
        if (!file.exists())
            throw FileNotFoundException(uri.path)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
