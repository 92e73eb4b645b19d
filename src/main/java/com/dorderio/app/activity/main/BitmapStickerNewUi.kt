/*
 * On the UI thread, adds the newly built bitmap sticker to the editor's sticker view and then
 * marks its download finished.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

internal class BitmapStickerNewUi(
    private val outer: BitmapStickerAsync,
    private val sticker: DrawableSticker
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
        activity.onDownloadFinished(outer.outer.downloadId.element)
    }
}
