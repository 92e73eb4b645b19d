/*
 * Turns a content Uri handed over by another app into a filesystem path plus MediaStore metadata,
 * and decides when an Intent should be wrapped in a chooser. getExternalMedia first unwraps Google
 * Photos Uris, then maps image, video and audio document types to the matching MediaStore table
 * with an `_id` selection, and finally branches on the document authority. Most branches end in
 * the local lookup function, which writes into the path, inaccessiblePath and metadata variables
 * it shares with the enclosing function. An existing readable file replaces path, an existing
 * unreadable one goes to inaccessiblePath, and a missing one leaves path at the Uri's own path.
 * The result pairs a MediaInfo with the Throwable that lookup reports, or null.
 */
package com.dorderio.core.util

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import logging.log as logMessage
import logging.logException as logThrowable
import logging.stackTraceString as stackTraceOf
import android.net.Uri.parse as parseUri
import resources.string
import java.io.File
import java.net.URLDecoder
import com.dorderio.core.util.getDocumentType as getMediaType

abstract class MediaProvider : ContentProvider() {
    companion object {
        fun getExternalMedia(uri: Uri, context: Context, image: Boolean = false, pathOnly: Boolean = false): Pair<MediaInfo, Throwable?> {
            var resourceUri = uri
            var path = uri.path ?: ""
            var inaccessiblePath: String? = null
            var isVideo = false
            // For a Google Photos Uri, every "/content" is removed from the Uri string, and the
            // text between the first two separators is URL-decoded as UTF-8 and parsed as the real
            // media Uri; other Uris are used as they are.
            val mediaUri = if (uri.authority == "com.google.android.apps.photos.contentprovider") {
                val pathGuess = uri.toString().replace(File.separator + "content", "")
                parseUri(URLDecoder.decode(pathGuess.substringAfter(File.separator).substringBefore(File.separator), "utf-8"))
            } else
                uri

            // For any type other than image, video or audio, resourceUri stays the original Uri
            // and selection stays null, so lookup queries that Uri directly with no filter.
            var selection: String? = null
            var selectionArgs: Array<String>? = null

            // This must run before lookup is called, because isVideo decides which projection
            // lookup builds.
            when (getMediaType(mediaUri)) {
                "image" -> {
                    resourceUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    selection = "_id=?"
                    selectionArgs = arrayOf(mediaUri.documentId)
                }
                "video" -> {
                    resourceUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    selection = "_id=?"
                    selectionArgs = arrayOf(mediaUri.documentId)
                    isVideo = true
                }
                "audio" -> {
                    resourceUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    selection = "_id=?"
                    selectionArgs = arrayOf(mediaUri.documentId)
                }
            }

            // These stay 0 when pathOnly is set, when no row matches, or when reading a column
            // fails.
            var id = 0
            var orientation = 0
            var width = 0
            var height = 0
            var dateTaken = 0L

            // Fills the shared path, inaccessiblePath and metadata variables from databaseUri. It
            // returns null when the first stage raised nothing, even if no row matched. When that
            // stage throws, it retries using the path with the storage root stripped and then by
            // display name inside externalMediaFolder, and returns the first-stage Throwable.
            fun lookup(databaseUri: Uri, externalMediaFolder: File?): Throwable? {
                val f = try {
                    // A path containing "/external_files/" is read as relative to the external
                    // storage directory, so ".../external_files/DCIM/a.jpg" becomes "<external
                    // storage>/DCIM/a.jpg" and no query is made.
                    val externalFilesInRootPath = File.separator + "external_files" + File.separator

                    val providedFile =
                            if (path.contains(externalFilesInRootPath))
                                File(Environment.getExternalStorageDirectory(), path.substringAfter(externalFilesInRootPath))
                            else
                                null

                    if (providedFile?.exists() == true) {
                        if (providedFile.canRead())
                            path = providedFile.path
                        else
                            inaccessiblePath = providedFile.path
                    } else {
                        // pathOnly asks only for DATA; ORIENTATION is requested only for non-video
                        // images, matching the guarded reads below so no missing column is read.
                        val projection = when {
                            pathOnly -> arrayOf(MediaStore.Images.Media.DATA)
                            image && !isVideo -> arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN)
                            else -> arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.ImageColumns.DATE_TAKEN)
                        }

                        val cursor = context.contentResolver.query(databaseUri, projection, selection, selectionArgs, null)

                        // Only the first matching row is used.
                        if (cursor != null && cursor.moveToFirst()) {
                            // A failure while reading columns is logged here and does not become
                            // lookup's result; values read before the failure are kept.
                            try {
                                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)).let {
                                    if (it != null) {
                                        val outerDir = File(it)

                                        if (outerDir.exists() && outerDir.canRead())
                                            path = it
                                        else if (outerDir.exists())
                                            inaccessiblePath = it
                                    }
                                }

                                if (!pathOnly)
                                    id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID))

                                if (!pathOnly && image && !isVideo)
                                    orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION))

                                if (!pathOnly) {
                                    width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                                    height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))

                                    // Rotated images report sideways dimensions, so they are
                                    // swapped: width 4000, height 3000 and orientation 90 become
                                    // width 3000, height 4000.
                                    if (orientation.let { it == 90 || it == 270 }) {
                                        val w = width
                                        width = height
                                        height = w
                                    }

                                    dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN))
                                }
                            } catch (e: Throwable) {
                                logThrowable(6, e)
                            }
                        }

                        cursor?.close()
                    }

                    null
                } catch (e: Throwable) {
                    logMessage(3, stackTraceOf(e))
                    e
                }

                // Runs only when the first stage threw.
                if (f != null) {
                    // Retry with the external storage directory stripped from the path
                    val strippedPath = path.replace(Environment.getExternalStorageDirectory().toString(), "")
                    val outerDir = File(strippedPath)

                    if (outerDir.exists()) {
                        if (outerDir.canRead())
                            path = strippedPath
                        else
                            inaccessiblePath = strippedPath
                    } else if (externalMediaFolder != null) {
                        // Look the file up by its display name inside the given media folder
                        try {
                            // Queries the original uri rather than databaseUri, and asks only for
                            // its display name.
                            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null)

                            if (cursor != null && cursor.moveToNext() && !File(strippedPath).exists()) {
                                try {
                                    val updatedPath = File(externalMediaFolder,
                                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)))
                                            .path
                                    val f = File(updatedPath)

                                    when {
                                        f.exists() && f.canRead() -> path = updatedPath
                                        f.exists() -> inaccessiblePath = updatedPath
                                    }
                                } catch (e: Throwable) {
                                    logThrowable(6, e)
                                }
                            }

                            cursor?.close()
                        } catch (e: Throwable) {
                            logMessage(3, stackTraceOf(e))
                            // A failure here replaces the first-stage Throwable as lookup's
                            // result.
                            return e
                        }
                    }
                }

                // The first-stage Throwable is returned even when the retry has set path, so
                // callers may receive both a usable path and a Throwable.
                return f
            }

            // Only document Uris are split by provider; any other Uri goes straight to lookup.
            val outerThrowable = if (DocumentsContract.isDocumentUri(context, uri)) {
                when (uri.authority) {
                    "com.android.externalstorage.documents" -> {
                        val externalFile = File(Environment.getExternalStorageDirectory(), uri.documentId)

                        if (externalFile.exists() && externalFile.canRead())
                            path = externalFile.path
                        else if (externalFile.exists())
                            inaccessiblePath = externalFile.path

                        null
                    }

                    "com.android.providers.downloads.documents" -> {
                        when {
                            // Matches a raw path of the form "/document/raw:/…", taking
                            // File.pathSeparatorChar as ':' on Android:
                            // "/document/raw:/storage/emulated/0/Download/a.pdf" yields
                            // "/storage/emulated/0/Download/a.pdf".
                            path.contains("${File.separatorChar}document${File.separatorChar}raw${File.pathSeparatorChar}${File.separatorChar}") -> {
                                val externalPath = path.substringAfter("${File.separatorChar}document${File.separatorChar}raw${File.pathSeparatorChar}")
                                val outerDir = File(externalPath)

                                if (outerDir.exists() && outerDir.canRead())
                                    path = externalPath
                                else if (outerDir.exists())
                                    inaccessiblePath = externalPath

                                null
                            }
                            // Same as the raw case above, but with the ":" after "raw"
                            // percent-encoded; the remainder is decoded before use.
                            path.contains("${File.separatorChar}document${File.separatorChar}raw" + Uri.encode(File.pathSeparatorChar + File.separator)) -> {
                                val externalPath = Uri.decode(path.substringAfter("${File.separatorChar}document${File.separatorChar}raw" + Uri.encode(File.pathSeparatorChar.toString())))
                                val outerDir = File(externalPath)

                                if (outerDir.exists() && outerDir.canRead())
                                    path = externalPath
                                else if (outerDir.exists())
                                    inaccessiblePath = externalPath

                                null
                            }
                            else -> {
                                // A plain download id is resolved through public_downloads; the
                                // document id must parse as a Long, otherwise toLong throws out of
                                // getExternalMedia.
                                val downloadsUri = ContentUris.withAppendedId(
                                        parseUri("content:" + File.separatorChar + File.separatorChar + "downloads" + File.separatorChar + "public_downloads"),
                                        uri.documentId.toLong())

                                lookup(downloadsUri, File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS))
                            }
                        }
                    }

                    "com.android.providers.media.documents" -> {
                        // Document-type media is searched in the downloads table with the
                        // Downloads folder first.
                        if (getMediaType(uri) == "document") {
                            val downloadsUri = ContentUris.withAppendedId(
                                parseUri("content:" + File.separatorChar + File.separatorChar + "downloads" + File.separatorChar + "public_downloads"),
                                uri.documentId.toLong())

                            var throwable = lookup(downloadsUri, File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS))

                            // If path still equals the Uri's path, the downloads lookup found no
                            // readable file, so a second lookup runs against resourceUri with the
                            // Documents folder, and its result replaces the first.
                            if (path == uri.path)
                                throwable = lookup(resourceUri, File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS))

                            throwable
                        } else {
                            lookup(resourceUri, null)
                        }
                    }

                    else -> lookup(resourceUri, null)
                }
            } else {
                lookup(resourceUri, null)
            }

            // When nothing was resolved, path is still the Uri's path (or "" if it had none).
            return MediaInfo(path, inaccessiblePath, id, dateTaken, orientation, width, height) to outerThrowable
        }

        /**
         * Wraps the intent in a chooser when the number of matching activities is anything but
         * one, so zero matches also get a chooser.
         */
        fun Intent.createChooserIfNeeded(context: Context, titleId: Int) =
                if (context.packageManager.queryIntentActivities(this, 0).size != 1)
                    Intent.createChooser(this, titleId.string)
                else
                    this

        /** [intent] in a chooser titled [titleId] unless exactly one app takes it; see [createChooserIfNeeded]. */
        fun createChooser(intent: Intent, context: Context, titleId: Int) = intent.createChooserIfNeeded(context, titleId)
    }

    /**
     * Every data operation of this provider throws UnsupportedOperationException.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    /**
     * Width and height are already swapped for orientation 90 or 270; id, dateTaken, orientation,
     * width and height are 0 when they were not read.
     */
    class MediaInfo(val path: String, val inaccessiblePath: String?, val id: Int, val dateTaken: Long, val orientation: Int, val width: Int, val height: Int)
}
