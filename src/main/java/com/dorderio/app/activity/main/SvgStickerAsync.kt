/*
 * Parses downloaded SVG text on a background thread and saves the source to disk when it parses.
 * It then applies the result if the download is still current. A parse failure gives a null
 * drawable, which still reaches SvgStickerUi with a null sticker. A sticker to replace has its
 * drawable swapped in place; otherwise a new DrawableSticker is built, and a true result from the
 * modify hook routes to SvgStickerModifiedUi.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.utilities.loadSvgPicture as loadSvg
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.pixplicity.sharp.Sharp
import com.dorderio.app.utilities.toDrawable
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File

internal class SvgStickerAsync(
    val svgString: String,
    val file: File?,
    val media: Media,
    val downloadId: Ref.ObjectRef<String>,
    val stickerToReplace: DrawableSticker?,
    val recordReplace: Boolean,
    val type: DrawableSticker.Type,
    val modify: ((sticker: DrawableSticker, ac: AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?
) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {
    override fun invoke(ac: AnkoAsyncContext<StickerViewEditorActivity>) {
        val svg = loadSvg(Sharp.loadString(svgString))
        val drawable = svg?.toDrawable()

        // Keep the SVG source on disk once it has parsed
        svg?.let {
            // The write happens only after a successful parse, so malformed text is never saved;
            // file must be non-null on this path or the !! throws.
            svgString.toByteArray().inputStream().use { inputStream ->
                file!!.outputStream().use { fileOut ->
                    inputStream.copyTo(fileOut)
                }
            }
        }

        // Only apply the result if this download is still the pending one for its id
        if (ac.weakRef.get()?.pendingDownloads?.get(downloadId.element) == media) {
            val sticker = if (drawable == null)
                null
            else if (stickerToReplace != null) {
                if (recordReplace)
                    ac.weakRef.get()?.updateSelectedElement(stickerToReplace)

                stickerToReplace.also { it.replaceDrawable(drawable, media, type) }
            } else {
                DrawableSticker(drawable, media, type)
            }

            if (sticker == null || modify?.invoke(sticker, ac) != true)
                ac.uiThread(SvgStickerUi(this, sticker))
            else
                ac.uiThread(SvgStickerModifiedUi(this))
        }
    }
}
