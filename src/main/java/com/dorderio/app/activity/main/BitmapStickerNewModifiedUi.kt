/*
 * Ends the download for a new sticker that the modify hook handled, without adding that sticker to
 * the view.
 */
package com.dorderio.app.activity.main

internal class BitmapStickerNewModifiedUi(
    private val outer: BitmapStickerAsync,
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.onDownloadFinished(outer.outer.downloadId.element)
    }
}
