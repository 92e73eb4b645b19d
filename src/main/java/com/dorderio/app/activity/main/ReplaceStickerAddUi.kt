/*
 * Adds the given sticker to the editor's sticker view on the UI thread; unlike the bitmap steps,
 * it ends no download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

internal class ReplaceStickerAddUi(
    private val sticker: DrawableSticker
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
    }
}
