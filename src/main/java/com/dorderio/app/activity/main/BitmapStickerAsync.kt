/*
 * Builds a sticker from a loaded bitmap on a background thread, then queues one UI-thread step to
 * finish the job. If a cache file exists, the shared media is pointed at that local path, and the
 * bitmap's pixel size is always recorded. A sticker to replace has its drawable swapped in place;
 * otherwise a new DrawableSticker is built. When the modify hook returns true, the "modified" UI
 * steps are chosen instead.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.widget.stickerView.DrawableSticker
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class BitmapStickerAsync(
    val outer: BitmapStickerCallback,
    private val bitmap: Bitmap
) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {
    override fun invoke(ac: AnkoAsyncContext<StickerViewEditorActivity>) {
        outer.cache?.run {
            outer.media.type = Media.typeLocalUrl
            outer.media.url = path
            outer.media.fileUrl = path
            outer.media.thumbUrl = null
        }

        outer.media.size = Size(bitmap.width, bitmap.height)

        val stickerView = outer.stickerToReplace
        if (stickerView != null) {
            // Read before replaceDrawable so BitmapStickerReplacedUi can reselect the element if
            // the swap changed its type.
            val originalType = stickerView.type

            if (outer.recordReplace)
                ac.weakRef.get()?.updateSelectedElement(stickerView)

            ac.weakRef.get()?.resources?.let { resources ->
                stickerView.replaceDrawable(BitmapDrawable(resources, bitmap), outer.media, outer.type)
                if (outer.modify?.invoke(stickerView, ac) == true) {
                    ac.uiThread(BitmapStickerReplacedModifiedUi(this))
                } else {
                    ac.uiThread(BitmapStickerReplacedUi(this, originalType))
                }
            }
        } else {
            // If the activity has been collected, no sticker is built and no UI step runs, so the
            // download is never marked finished on this path.
            ac.weakRef.get()?.resources?.let { DrawableSticker(BitmapDrawable(it, bitmap), outer.media, outer.type) }?.let { stickerView ->
                if (outer.modify?.invoke(stickerView, ac) == true) {
                    ac.uiThread(BitmapStickerNewModifiedUi(this))
                } else {
                    ac.uiThread(BitmapStickerNewUi(this, stickerView))
                }
            }
        }
    }
}
