/*
 * On the UI thread, copies the old sticker's scale into the record's old element and inserts the
 * sticker at the undo index, unselected but added to history. It then ends the undoing state.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView

internal class UndoSetOldSticker(val owner: UndoOnEditor, val oldSticker: Sticker) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        owner.owner.owner.oldElement?.scale = oldSticker.scale / 1f
        activity.findViewById<StickerView>(R.id.stickerView).insertSticker(owner.owner.owner.undoIndex, oldSticker, select = false, addToHistory = true)
        activity.isUndoing = false
    }
}
