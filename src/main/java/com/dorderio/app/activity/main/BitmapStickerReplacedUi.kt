/*
 * Finishes an in-place bitmap replacement on the UI thread. It redraws the sticker view and
 * reselects the element when the swap changed its type. It records the undo entry only if
 * recordReplace is set, then ends the download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

internal class BitmapStickerReplacedUi(
    private val outer: BitmapStickerAsync,
    private val originalType: DrawableSticker.Type
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.findViewById<StickerView>(R.id.stickerView).invalidate()

        // This step is only created on the replace path, so stickerToReplace is non-null here.
        val stickerToReplace = outer.outer.stickerToReplace!!

        if (originalType != stickerToReplace.type)
            activity.selectElement(activity.run { stickerToReplace.toSelectableElement() })

        if (outer.outer.recordReplace)
            activity.updateUndoStack(outer.outer.stickerToReplace)

        activity.onDownloadFinished(outer.outer.downloadId.element)
    }
}
