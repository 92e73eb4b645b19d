/*
 * Handles a loaded media bitmap for the sticker editor, but only while the activity's
 * pendingDownloads map still ties this download id to this media. On a background task it builds a
 * new DrawableSticker or swaps the drawable of an existing one, then finishes one of three ways.
 * Subscription media with purchase JSON go through license processing and re-enter
 * addOrReplaceDrawableSticker with the resulting asset. SVG media hand off to
 * addOrReplaceExternalSvgSticker. Other media try to load a larger version, write it to the cache
 * file and replace the preview drawable. A null bitmap falls back to SVG handling or an error
 * toast.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.getMimeType
import com.dorderio.app.utilities.isLinkAvailable
import com.dorderio.app.utilities.processDownloadedItems
import com.dorderio.app.utilities.processLicensePurchase
import com.dorderio.app.utilities.reformatUploadedUrl
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.activity.main.UpdateUndoStackCallback as UndoStackUpdate
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.runAsync
import com.dorderio.core.util.scaleInsideScreen
import logging.logException
import logging.logException as report
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import u2.c_2
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * downloadId is a shared Ref, so re-keying it below is seen by any code holding the same Ref. When
 * modify returns true, the default add or revert step on the UI thread is skipped.
 */
class AddOrReplaceDrawableStickerCallback(
    private val media: Media,
    val downloadId: Ref.ObjectRef<String>,
    private val type: DrawableSticker.Type,
    val stickerToReplace: DrawableSticker?,
    private val recordReplace: Boolean,
    private val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?,
    private val file: File,
    private val cache: File?
) : (StickerViewEditorActivity, Bitmap?) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity, bm: Bitmap?) {
        // The check is equality with this media, so a result whose entry was removed or reassigned
        // is dropped without any action.
        if (activity.pendingDownloads[downloadId.element] == media) {
            bm?.let { bitmap ->
                runAsync(activity) {
                    media.size = Size(bitmap.width, bitmap.height)
                    // SVG results are shown as ELEMENT stickers, but the original type is still
                    // used later to pick the SVG branch.
                    val assetType = if (type == DrawableSticker.Type.SVG) DrawableSticker.Type.ELEMENT else type

                    val editor = weakRef.get() ?: return@runAsync
                    // The folder name also picks the large version: removeSurrounding turns
                    // "/tab/" into "tab" for getBestLargeVersion. When no version matches, the
                    // folder is passed to reformatUploadedUrl.
                    val dir = if (editor.isTablet) "/tab/" else "/mobile/"
                    val blv = media.getBestLargeVersion(dir.removeSurrounding("/"), putJpg = true)
                    val newUrl = blv?.url ?: media.url!!.reformatUploadedUrl(dir)

                    val sticker = if (stickerToReplace == null) {
                        val newSticker = weakRef.get()?.resources?.let { resources ->
                            DrawableSticker(BitmapDrawable(resources, bitmap), media, assetType)
                        } ?: return@runAsync

                        // Track the download under the new sticker's id
                        weakRef.get()?.pendingDownloads?.remove(downloadId.element)
                        // The map entry moves to the new sticker's id: remove, then update the
                        // Ref, then put. Every later pendingDownloads lookup uses
                        // downloadId.element, so it must find media under the new key.
                        downloadId.element = newSticker.id
                        weakRef.get()?.pendingDownloads?.put(downloadId.element, media)

                        // A null modify also gives a non-true result, so the sticker is then added
                        // to the view.
                        if (modify?.invoke(newSticker, this) != true)
                            uiThread(AddStickerToView(newSticker))

                        newSticker
                    } else {
                        val prevType = stickerToReplace.type

                        if (recordReplace)
                            // This runs before replaceDrawable, so the selected element is
                            // recorded with its pre-replacement content.
                            weakRef.get()?.updateSelectedElement(stickerToReplace)

                        weakRef.get()?.resources?.let { resources ->
                            stickerToReplace.replaceDrawable(BitmapDrawable(resources, bitmap), media, assetType)

                            if (modify?.invoke(stickerToReplace, this) != true)
                                // prevType was read before replaceDrawable changed the sticker, so
                                // the revert gets the old type.
                                uiThread(RevertReplacedType(this@AddOrReplaceDrawableStickerCallback, prevType))
                        } ?: return@runAsync

                        stickerToReplace
                    }

                    // Captures url and thumbUrl now, because the cache branches below overwrite
                    // media.url and clear thumbUrl.
                    val undoStackUpdate = UndoStackUpdate(media.url, media.thumbUrl)

                    if (media.includedInSubscription && media.purchaseJson != null) {
                        processLicensePurchase(
                            media.joPurchase,
                            JSONObject(),
                            media.contentType,
                            BrandKitContext.EDITOR_USER_ASSETS,
                            null,
                            ProcessLicensePurchaseCallback
                        ) { assets ->
                            if (assets != null) {
                                processDownloadedItems(assets)

                                // Prefers the first BrandKitElement and otherwise uses the last
                                // asset.
                                val asset = assets.firstOrNull { it is BrandKitElement } ?: assets.last()

                                // Re-enters with the licensed asset's media and targets the
                                // sticker just built. An elementType of 1 forces ELEMENT;
                                // otherwise the original type is kept.
                                addOrReplaceDrawableSticker(asset.media, (if ((asset as? BrandKitElement)?.elementType == 1) DrawableSticker.Type.ELEMENT else type), false, sticker, false, modify)
                            } else {
                                // A null asset list ends tracking of this download without
                                // changing the sticker.
                                onDownloadFinished(downloadId.element)
                            }
                        }
                    } else if (type == DrawableSticker.Type.SVG) {
                        uiThread {
                            // Wraps modify so the undo stack is updated before the caller's modify
                            // decides whether the default step is skipped.
                            it.addOrReplaceExternalSvgSticker(media, type, downloadId.element, sticker, file, { sticker, contextRef ->
                                contextRef.weakRef.get()?.let { undoStackUpdate.updateUndoStack(it, sticker) }
                                modify?.invoke(sticker, contextRef) == true
                            }, false)
                        }
                    } else {
                        // When url equals thumbUrl there is no larger image to fetch, so the
                        // already decoded bitmap is saved as is.
                        val fallback = media.url == media.thumbUrl

                        if (fallback) {
                            // Store the already loaded bitmap as a local file
                            try {
                                // The output format follows the cache file's MIME type: JPEG for
                                // image/jpeg, PNG for anything else. The quality value 90 only
                                // affects JPEG.
                                val format = if (getMimeType(c_2.T(cache!!)) == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                                FileOutputStream(cache).use { out -> bitmap.compress(format, 90, out) }
                                // From here media points at the local file, and thumbUrl is
                                // cleared.
                                media.type = Media.typeLocalUrl
                                media.url = cache.path
                                media.fileUrl = cache.path
                                media.thumbUrl = null
                            } catch (e: Throwable) {
                                logException(5, e)
                            }

                            // Checked again after the file write, since the entry may have changed
                            // meanwhile. If it has, the preview bitmap is recycled.
                            val weAreStill = weakRef.get()?.pendingDownloads?.get(downloadId.element) == media

                            if (weAreStill)
                                uiThread { it.onDownloadFinished(downloadId.element) }
                            else
                                bitmap.recycle()
                        } else {
                            // For paid media with a large version, the image is sized to that
                            // version and center-cropped from the top-left. Otherwise it is scaled
                            // to fit the screen.
                            val bmx: Bitmap? = try {
                                loadPath(newUrl).apply {
                                    if (media.paid && blv != null)
                                        resizeTo(blv.width, blv.height).centerCrop(Gravity.TOP or Gravity.START)
                                    else
                                        scaleInsideScreen()
                                }.get()
                            } catch (e: Throwable) {
                                report(e)

                                null
                            } ?: if (newUrl.isLinkAvailable) null else try {
                                // Retry with the original upload
                                loadPath(media.url).apply {
                                    // This second attempt with the original URL runs only if the
                                    // first load gave null and newUrl.isLinkAvailable is false. It
                                    // needs positive dimensions on the first version before it
                                    // resizes.
                                    val version = media.versions?.first()

                                    if (media.paid && version != null && version.width > 0f && version.height > 0f)
                                        resizeTo(version.width, version.height).centerCrop(Gravity.TOP or Gravity.START)
                                    else
                                        scaleInsideScreen()
                                }.get()
                            } catch (e: Throwable) {
                                report(e)

                                null
                            }

                            // The full-size bitmap is cached the same way as in the fallback path.
                            if (bmx != null) {
                                try {
                                    val format = if (getMimeType(c_2.T(cache!!)) == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                                    FileOutputStream(cache).use { out -> bmx.compress(format, 90, out) }
                                    media.type = Media.typeLocalUrl
                                    media.url = cache.path
                                    media.fileUrl = cache.path
                                    media.thumbUrl = null
                                } catch (e: Throwable) {
                                    logException(5, e)
                                }
                            }

                            val weAreStill = weakRef.get()?.pendingDownloads?.get(downloadId.element) == media

                            if (weAreStill) {
                                // Swap the preview for the full image
                                if (bmx != null) {
                                    // negateTransforms is set to true. The preview bitmap is
                                    // recycled only after the sticker holds the new drawable.
                                    sticker.setDrawable(BitmapDrawable(activity.resources, bmx), negateTransforms = true)
                                    bitmap.recycle()
                                    weakRef.get()?.let { undoStackUpdate.updateUndoStack(it, sticker) }
                                }

                                // Runs whether or not the larger image loaded, so a failed load
                                // keeps the preview.
                                uiThread(ClearDownloadCallback(this@AddOrReplaceDrawableStickerCallback))
                            } else {
                                bitmap.recycle()
                            }
                        }
                    }
                }
            } ?: run {
                // Without a bitmap, SVG media can still be rendered externally; any other type
                // reports an error and releases the download.
                if (type == DrawableSticker.Type.SVG)
                    activity.addOrReplaceExternalSvgSticker(media, type, downloadId.element, stickerToReplace, file, modify)
                else {
                    activity.toastRequestProcessingError()
                    activity.onDownloadFinished(downloadId.element)
                }
            }
        }
    }
}
