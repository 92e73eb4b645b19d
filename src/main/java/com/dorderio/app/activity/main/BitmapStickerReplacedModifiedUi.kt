/*
 * Finishes a replacement that the modify hook handled: it records the undo entry only when
 * recordReplace is set, then ends the download.
 */
package com.dorderio.app.activity.main

internal class BitmapStickerReplacedModifiedUi(
    private val outer: BitmapStickerAsync,
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        if (outer.outer.recordReplace)
            activity.updateUndoStack(outer.outer.stickerToReplace)

        activity.onDownloadFinished(outer.outer.downloadId.element)
    }
}
