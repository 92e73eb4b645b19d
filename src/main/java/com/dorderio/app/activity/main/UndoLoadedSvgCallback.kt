/*
 * Completion callback for an undo whose old sticker had its SVG reloaded. It puts that sticker
 * back at the undo index with history, then clears the undo flag if the editor still exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

internal class UndoLoadedSvgCallback(val owner: UndoSvgOrSticker, val editor: WeakReference<StickerViewEditorActivity>) : (StickerView, String) -> Unit {
    override fun invoke(v: StickerView, svg: String) {
        v.insertSticker(owner.owner.owner.owner.undoIndex, owner.oldSticker, select = false, addToHistory = true)
        editor.get()?.isUndoing = false
    }
}
