/*
 * Runs on the editor activity once a drawable sticker download settles. It either finishes an
 * in-place replacement, adds the newly built sticker, or shows a processing error, and in each
 * case it reports the download id as finished.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

internal class AddOrReplaceOnEditor(val owner: AddOrReplaceDrawableStickerState, val sticker: DrawableSticker?) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        // A pending replacement wins over the new sticker. The view is only redrawn, and history
        // gets the replacement only when the owner's recordReplace flag is set.
        if (owner.stickerToReplace != null) {
            activity.findViewById<StickerView>(R.id.stickerView).invalidate()

            if (owner.recordReplace)
                activity.recordReplace(owner.stickerToReplace)
            activity.selectElement(activity.toSelectableElement(owner.stickerToReplace))
        } else if (sticker != null) {
            activity.findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
        } else {
            activity.showRequestProcessingError()
        }

        activity.onDownloadFinished(owner.downloadId.element)
    }
}
