/*
 * Receives a download result and routes it. A bitmap goes to BitmapStickerAsync off the UI thread.
 * With no bitmap, it falls back first to an existing cache file, then to an SVG download for SVG
 * stickers. Anything else shows an error toast and ends the download.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.doAsync as runAsync
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import java.io.File

internal class BitmapStickerCallback(
    val media: Media,
    val downloadId: Ref.ObjectRef<String>,
    val cache: File?,
    val stickerToReplace: DrawableSticker?,
    val recordReplace: Boolean,
    val type: DrawableSticker.Type,
    val modify: ((sticker: DrawableSticker, ac: AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?,
    val file: File
) : (StickerViewEditorActivity, Bitmap?) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity, bitmap: Bitmap?) {
        // A newer request under the same download id replaces the pending media, so a stale result
        // that no longer matches is dropped.
        if (activity.pendingDownloads[downloadId.element] != media)
            return

        when {
            bitmap != null ->
                activity.runAsync(BitmapStickerAsync(this, bitmap))

            cache?.exists() == true ->
                activity.addOrReplaceSticker(media, type, animated = true, stickerToReplace)

            type == DrawableSticker.Type.SVG ->
                activity.downloadAndAddSvgSticker(media, type, downloadId.element, stickerToReplace, file, modify)

            else -> {
                activity.showRequestProcessingError()
                activity.onDownloadFinished(downloadId.element)
            }
        }
    }
}
