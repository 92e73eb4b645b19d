package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import common.cacheDir
import logging.logError as reportError
import logging.logWarning as reportWarning
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Videos handed to the app: the video an intent points at, as a file the app can read
 * ([fetchVideo]), and a frame of a video as a picture ([createThumbnail]).
 */
object VideoProvider {

    /** A video an intent pointed at: its [uri] (a file, or an address) and its media type ([label]). */
    class VideoInfo(val uri: Uri, val label: String?)

    /**
     * Finds the video [data] points at (its data, or the stream it shares) while a progress dialog
     * titled [titleRes] shows, and hands it to [action] on the main thread; null when there is none
     * or it can't be read. A video the app can't read where it is (another app's content) is copied
     * to the cache first. With [pathOnly] only its path is looked up, not its details. Nothing is
     * handed over once the dialog was dismissed.
     */
    fun fetchVideo(data: Intent?, activity: Activity, titleRes: Int, pathOnly: Boolean, action: (VideoInfo?) -> Unit) {
        val progressDialog = activity.showProgressDialog(titleRes) ?: return
        val progress = WeakReference(progressDialog)

        activity.doAsync {
            val video = try {
                val context = weakRef.get() ?: return@doAsync
                data?.uri?.let { uri -> resolve(context, uri, data.type, pathOnly) }
            } catch (t: Throwable) {
                reportError(t)
                null
            }

            if (video == null)
                reportError("Failed to find a video in intent ${data?.print()}")

            progress.get()?.takeIf { it.isShowing }?.let {
                uiThread {
                    progress.get()?.dismissSafely()
                    action(video)
                }
            }
        }
    }

    /** The readable video at [uri]: its file, a copy in the cache, or the address itself. */
    private fun resolve(context: Context, uri: Uri, type: String?, pathOnly: Boolean): VideoInfo? {
        val label = type?.takeIf { it.startsWith("video/") }
            ?: context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))

        if (uri.toString().isUrl())
            return VideoInfo(uri, label)

        val (media, error) = MediaProvider.getExternalMedia(uri, context, false, pathOnly)
        if (error != null)
            reportWarning(error)

        val file = File(media.path)
        if (media.path.isNotEmpty() && file.isFile && file.canRead())
            return VideoInfo(Uri.fromFile(file), label)

        // Another app's content: copied, under its own name, to a folder of its own in the cache
        val name = (uri.lastPathSegment ?: "video").substringAfterLast(File.separatorChar)
        val extension = label?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        val copy = File(File(cacheDir, "videos${File.separator}${UUID.randomUUID()}").apply { mkdirs() },
            if (extension != null && !name.endsWith(".$extension", true)) "$name.$extension" else name)

        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(copy).use { output -> input.copyTo(output) }
        } ?: return null

        return VideoInfo(Uri.fromFile(copy), label)
    }

    /**
     * The frame of the video at [pathOrUrl] (a file, or an address) at [timeMs] milliseconds, as a
     * PNG file in the cache; null when no frame could be read.
     */
    fun createThumbnail(pathOrUrl: String, timeMs: Long): File? {
        val retriever = MediaMetadataRetriever()
        return try {
            if (pathOrUrl.isUrl())
                retriever.setDataSource(pathOrUrl, HashMap())
            else
                retriever.setDataSource(pathOrUrl)

            val frame = retriever.getFrameAtTime(timeMs.coerceAtLeast(0L) * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null

            val file = File(File(cacheDir, "thumbnails").apply { mkdirs() }, "${UUID.randomUUID()}.png")
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            frame.recycle()
            file
        } catch (t: Throwable) {
            reportWarning(t)
            null
        } finally {
            try {
                retriever.release()
            } catch (t: Throwable) {
                reportWarning(t)
            }
        }
    }
}
