/*
 * Handles the background result of rebuilding an undone sticker. When one exists and the record's
 * undo index is above -1, the insertion is posted to the UI thread; otherwise the undo flag is
 * cleared at once.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UndoOnEditor(val owner: StickerActionRecordUndo1) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(it: AnkoAsyncContext<StickerViewEditorActivity>, oldSticker: Sticker?) {
        if (oldSticker != null && owner.owner.undoIndex > -1)
            it.uiThread(UndoSetOldSticker(this, oldSticker))
        else {
            it.weakRef.get()?.isUndoing = false
        }
    }
}
