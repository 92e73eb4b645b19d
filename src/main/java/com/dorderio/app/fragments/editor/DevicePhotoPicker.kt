/*
 * Lists the device's photos, plus SVG files in some flows, as Media items, and reads an image's
 * EXIF data the first time it is clicked. loadMediaItems queries MediaStore for images, then
 * optionally for SVG files, and merges both into one list. onItemClick selects an item at once if
 * its EXIF was already read. Otherwise it reads the file in the background, copies any usable
 * values onto the Media, sets checkedExif, and then selects the item on the UI thread.
 */
package com.dorderio.app.fragments.editor

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import org.jetbrains.anko.uiThread
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.readExif
import com.dorderio.app.model.setWidth
import com.dorderio.app.model.setHeight
import com.dorderio.core.util.lacksPermission
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.flyers.R
import com.dorderio.core.util.ImageProvider.Companion.imageMimeTypes
import logging.Logger2 as Logger
import androidx.core.net.toUri
import java.io.File
import java.net.URL

/**
 * Photo variant of the device media picker; the base class drives the list, and this subclass
 * supplies the rows and click handling.
 */
class DevicePhotoPicker : DeviceMediaPicker() {

    // Configuration -----------------------------------------------------------------------------

    override val screen = Screen.DEVICE_PHOTO_PICKER

    override val emptyMessageResId = R.string.you_dont_seem_to_have_any_photos_on_your_device
    override val noPermissionMessageResId = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

    // Layout ------------------------------------------------------------------------------------

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // Hands recyclerView to the element-picker holder or the image-picker holder, whichever
        // matches this instance.
        if (isElementPicker)
            elementPicker.imageList.gallery.set(recyclerView)
        else
            imagePicker.imageList.gallery.set(recyclerView)
    }

    // Navigation --------------------------------------------------------------------------------

    override fun onItemClick(v: View, position: Int) {
        val m = mediaItems[position]

        // checkedExif caches the EXIF read, so each item's file is parsed at most once; later
        // clicks select it directly.
        if (m.checkedExif) {
            selectMedia(m, v, position)
        } else {
            resetItemState()

            runAsync {
                // A "file:" URL such as "file:/sdcard/a.jpg" goes through URL and URI to get a
                // File; anything else is treated as a plain filesystem path.
                val f = m.fileUrl!!.let { path ->
                    if (path.startsWith("file:"))
                        File(URL(path).toURI())
                    else
                        File(path)
                }

                val uri = f.toUri()
                val info = ImageProvider.Companion.ImageInfo(uri, false, 0, 0)
                var exif: ImageProvider.Companion.ImageInfo? = info

                // exif starts as info and is set to null on a non-null readExif result or on any
                // throwable, so failures leave the MediaStore values untouched.
                try {
                    f.inputStream().use {
                        // A parse error means the EXIF data can't be used
                        ImageProvider.readExif(info, it)?.let { exif = null }
                    }
                } catch (e: Throwable) {
                    // Any failure to open or read the file is logged at level 6 and the EXIF
                    // values are dropped.
                    Logger.logThrowable(6, e)
                    exif = null
                }

                // Only positive values overwrite the item, so a zero rotation, size or date from
                // EXIF keeps what the MediaStore query gave.
                exif?.let {
                    m.flippedHorizontally = it.flippedHorizontally
                    m.flippedVertically = it.flippedVertically
                    it.rotation.takeIf { it > 0 }?.let { r -> m.orientation = r }
                    it.width.takeIf { it > 0 }?.let { w -> m.size.setWidth(w) }
                    it.height.takeIf { it > 0 }?.let { h -> m.size.setHeight(h) }
                    it.dateTaken.takeIf { it > 0 }?.let { t -> m.epochDate = t }
                }

                // Set even when parsing failed, so a broken file is not re-read on every click.
                m.checkedExif = true

                // Back on the UI thread, the picker redraws and then selects the item using the
                // updated orientation and size.
                uiThread {
                    it.invalidate()

                    it.selectMedia(m, v, position)
                }
            }
        }
    }

    // Data --------------------------------------------------------------------------------------

    override fun loadMediaItems(activity: Activity): List<Media>? {
        // SVGs are offered only in the library logo and icon flows or when this is the element
        // picker.
        val isSvgSupported = pickingFlow == MediaPickingFlow.LIBRARY_LOGO || pickingFlow == MediaPickingFlow.LIBRARY_ICON ||
                isElementPicker

        // Returns null rather than an empty list when storage permission is missing, so callers
        // can tell the two cases apart.
        if (activity.lacksPermission(READ_EXTERNAL_STORAGE))
            return null

        val searchItems = mutableListOf<Media>()

        val projection = arrayOf(MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT
        )

        val searchUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Builds one placeholder per MIME type: with three types, "???" becomes "?,?,?", giving
        // "mime_type in (?,?,?)" bound to imageMimeTypes; outside SVG flows all images are
        // returned.
        val selection = if (isSvgSupported) "${MediaStore.Images.ImageColumns.MIME_TYPE} in (${"?".repeat(imageMimeTypes.size).toCharArray().joinToString(separator = ",")})" else null
        val selectionArgs = if (isSvgSupported) imageMimeTypes else null
        // Rows come back in ascending _ID order.
        val sortOrder = MediaStore.Images.ImageColumns._ID

        var cursor: Cursor? = activity.contentResolver.query(searchUri, projection, selection, selectionArgs, sortOrder)

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A row that throws, for example on a missing column, is logged at level 5 and
                // skipped, and the loop continues.
                try {
                    val imageId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID))
                    val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)) ?: ""
                    val orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION))
                    val createdTs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN))
                    var width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH))
                    var height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT))

                    // Rotated images have their width and height swapped
                    if (orientation == 90 || orientation == 270) {
                        // Swap idiom: for orientation 90, a row stored as 4000×3000 becomes width
                        // 3000 and height 4000.
                        width = height.also { height = width }
                    }

                    val mediaItem = Media(Media.typeAsset).apply {
                        assetId = imageId.toString()
                        // A DATE_TAKEN of zero or less falls back to the current time.
                        epochDate = createdTs.takeIf { it > 0L } ?: System.currentTimeMillis()
                        mediaId = path
                        url = path
                        fileUrl = path
                        size = Size(width, height)
                        this.orientation = orientation
                    }

                    // Equal items are added only once; each new item goes to index 0, so the
                    // ascending _ID query ends up newest-first.
                    if (!searchItems.contains(mediaItem))
                        searchItems.add(0, mediaItem)
                } catch (e: Throwable) {
                    Logger.logThrowable(5, e)
                }
            }

            Logger.log("images fetched: " + searchItems.size)
            cursor.close()
            cursor = null
        }

        // Second pass for SVG files, run only in SVG-capable flows, even if the image query
        // returned null.
        if (isSvgSupported) {
            val projectionSvgs = arrayOf(MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.WIDTH,
                    MediaStore.Files.FileColumns.HEIGHT)

            // SVGs are taken from the Files collection and filtered by their exact MIME type.
            val searchSvgUri = MediaStore.Files.getContentUri("external")
            val selectionSvgs = "${MediaStore.Files.FileColumns.MIME_TYPE}=?"
            val selectionArgsSvgs = arrayOf("image/svg+xml")
            val sortOrderSvgs = MediaStore.Files.FileColumns._ID

            cursor = activity.contentResolver.query(searchSvgUri, projectionSvgs, selectionSvgs, selectionArgsSvgs, sortOrderSvgs)

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        val imageId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                        // DATE_ADDED is in seconds, so multiplying by 1000 gives milliseconds to
                        // match epochDate; for example, 1700000000 becomes 1700000000000.
                        val createdTs = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)) * 1000L
                        val width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH))
                        val height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT))
                        val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)) ?: ""

                        val mediaItem = Media(Media.typeAsset).apply {
                            // Marks the item as SVG regardless of the file's path.
                            confirmedExtension = "svg"
                            assetId = imageId.toString()
                            epochDate = createdTs.takeIf { it > 0L } ?: System.currentTimeMillis()
                            mediaId = path
                            url = path
                            fileUrl = path
                            size = Size(width, height)
                        }

                        // Because SVGs are also inserted at index 0, they come before all photos
                        // in the returned list.
                        if (!searchItems.contains(mediaItem))
                            searchItems.add(0, mediaItem)
                    } catch (e: Throwable) {
                        Logger.logThrowable(5, e)
                    }
                }

                // Counts the whole merged list, so the number includes the photos added earlier.
                Logger.log("SVGs fetched: " + searchItems.size)
                cursor.close()
            }
        }

        return searchItems
    }

    // Lifecycle ---------------------------------------------------------------------------------

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
