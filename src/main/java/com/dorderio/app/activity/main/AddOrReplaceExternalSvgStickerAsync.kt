/*
 * Loads an SVG file off the UI thread and passes its text to the editor to add or replace a
 * sticker, or to the editor's failure handler if reading throws.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import logging.log
import streams.readStream
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread as onUiThread
import java.io.File

class AddOrReplaceExternalSvgStickerAsync(
    private val file: File,
    private val media: Media,
    private val downloadId: String,
    private val type: DrawableSticker.Type,
    private val stickerToReplace: DrawableSticker,
    private val modify: ((DrawableSticker, AsyncContext<*>) -> Boolean)?,
    private val recordReplace: Boolean
) : (AsyncContext<StickerViewEditorActivity>) -> Unit {
    override fun invoke(asyncContext: AsyncContext<StickerViewEditorActivity>) {
        try {
            val svg = readStream(file.inputStream())

            // The text is used only while the activity is reachable and pendingDownloads still
            // maps downloadId to this same media; otherwise it is dropped, so a superseded
            // download changes nothing.
            if (asyncContext.weakRef.get()?.pendingDownloads?.get(downloadId) == media) {
                asyncContext.onUiThread {
                    it.addOrReplaceSvgStickerFromString(svg, media, type, stickerToReplace, downloadId, modify, recordReplace)
                }
            }
        } catch (e: Throwable) {
            // Any Throwable is logged and reported back with the same arguments.
            log(6, e)

            asyncContext.onUiThread {
                it.addOrReplaceExternalSvgStickerFailed(file, media, downloadId, type, stickerToReplace, modify, recordReplace)
            }
        }
    }
}
