package com.dorderio.app.activity.main

/**
 * Ends the download of [outer] on the UI thread once its modify callback has placed the sticker;
 * a replacement is recorded for undo when asked.
 */
internal class SvgStickerModifiedUi(
    private val outer: SvgStickerAsync
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        if (outer.recordReplace && outer.stickerToReplace != null)
            activity.updateUndoStack(outer.stickerToReplace)

        activity.onDownloadFinished(outer.downloadId.element)
    }
}
