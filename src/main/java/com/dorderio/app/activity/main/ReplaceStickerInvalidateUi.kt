/*
 * Redraws the sticker view after a ReplaceStickerAsync replacement and marks that callback's
 * download finished.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.StickerView

internal class ReplaceStickerInvalidateUi(
    private val outer: ReplaceStickerAsync
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.findViewById<StickerView>(R.id.stickerView).invalidate()
        activity.onDownloadFinished(outer.outer.downloadId.element)
    }
}
