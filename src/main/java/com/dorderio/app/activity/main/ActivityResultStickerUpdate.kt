/*
 * Applies a finished result to the editor: refreshes the given sticker, then invalidates the
 * StickerView so the refreshed sticker is redrawn.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.flyers.R

internal class ActivityResultStickerUpdate(private val sticker: DrawableSticker) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.refreshSticker(sticker)
        activity.findViewById<StickerView>(R.id.stickerView).invalidate()
    }
}
