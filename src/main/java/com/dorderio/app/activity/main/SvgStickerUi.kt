package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toastUnexpectedError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.flyers.R

/**
 * Shows the result of [outer] on the UI thread: a parse failure (no [sticker]) is announced; a
 * replaced sticker is redrawn, its change recorded for undo when asked; a new one is added. The
 * download ends either way.
 */
internal class SvgStickerUi(
    private val outer: SvgStickerAsync,
    private val sticker: DrawableSticker?
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        val stickerView = activity.findViewById<StickerView>(R.id.stickerView)

        when {
            sticker == null -> activity.toastUnexpectedError()
            outer.stickerToReplace != null -> {
                stickerView.invalidate()

                if (outer.recordReplace)
                    activity.updateUndoStack(outer.stickerToReplace)
            }
            else -> stickerView.addSticker(sticker)
        }

        activity.onDownloadFinished(outer.downloadId.element)
    }
}
