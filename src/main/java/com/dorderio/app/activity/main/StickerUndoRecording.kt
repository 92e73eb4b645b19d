package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker

/*
 * The undo recording of the sticker editor under the names its loading tasks use.
 */

/**
 * Snapshots [sticker] as the selected element before it is changed, so that the change can be
 * recorded against it afterwards ([updateUndoStack]).
 */
fun StickerViewEditorActivity.updateSelectedElement(sticker: Sticker) {
    sticker.recordAction()
}

/**
 * Records the change of [sticker] since its snapshot ([updateSelectedElement]) on the undo stack
 * ([StickerViewEditorActivity.recordStickerUpdate]); nothing for no sticker.
 */
fun StickerViewEditorActivity.updateUndoStack(sticker: Sticker?) {
    if (sticker != null)
        recordStickerUpdate(sticker)
}

/** Points the undo records of [activity] that show the original image at [sticker]'s new one ([UpdateUndoStackCallback.invoke]) */
internal fun UpdateUndoStackCallback.updateUndoStack(activity: StickerViewEditorActivity, sticker: Sticker) =
    invoke(activity, sticker)
