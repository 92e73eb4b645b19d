/*
 * Handles the background result of building a redo sticker. When a sticker exists and the record's
 * redo index is above -1, the insertion is posted to the UI thread; otherwise the undo flag is
 * cleared at once.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RedoOnEditor(val owner: StickerActionRecordRedo1) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(it: AnkoAsyncContext<StickerViewEditorActivity>, newSticker: Sticker?) {
        if (newSticker != null && owner.owner.redoIndex > -1)
            it.uiThread(RedoSetNewSticker(this, newSticker))
        else {
            it.weakRef.get()?.isUndoing = false
        }
    }
}
