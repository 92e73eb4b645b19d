/*
 * On the UI thread, copies the new sticker's scale into the record's new element and inserts the
 * sticker at the redo index, unselected and without adding history. It then ends the undoing
 * state.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView

internal class RedoSetNewSticker(val owner: RedoOnEditor, val newSticker: Sticker) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        owner.owner.owner.newElement?.scale = newSticker.scale / 1f
        activity.findViewById<StickerView>(R.id.stickerView).insertSticker(owner.owner.owner.redoIndex, newSticker, select = false, addToHistory = false)
        activity.isUndoing = false
    }
}
