/*
 * Background result handler for undoing a replacement. A non-null old sticker goes to
 * UndoSvgOrSticker on the UI thread, while null only clears the editor's undo flag if the activity
 * still exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class UndoReplaceOnEditor(val owner: StickerActionRecordUndo2) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(it: AnkoAsyncContext<StickerViewEditorActivity>, oldSticker: Sticker?) {
        if (oldSticker != null)
            it.uiThread(UndoSvgOrSticker(this, oldSticker))
        else
            it.weakRef.get()?.isUndoing = false
    }
}
