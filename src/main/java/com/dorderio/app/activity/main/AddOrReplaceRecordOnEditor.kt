/*
 * Records the pending replacement into history when asked, and skips this if nothing is set to be
 * replaced; then it marks the download finished.
 */
package com.dorderio.app.activity.main

internal class AddOrReplaceRecordOnEditor(val owner: AddOrReplaceDrawableStickerState) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        if (owner.recordReplace)
            owner.stickerToReplace?.let { activity.recordReplace(it) }

        activity.onDownloadFinished(owner.downloadId.element)
    }
}
