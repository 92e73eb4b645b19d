/*
 * Completion callback for a redo whose new sticker had its SVG reloaded. It inserts that sticker
 * at the redo index with history, pushes the action again and clears the undo flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

internal class RedoLoadedSvgCallback(val owner: RedoSvgOrSticker, val editor: WeakReference<StickerViewEditorActivity>) : (StickerView, String) -> Unit {
    override fun invoke(v: StickerView, svg: String) {
        v.insertSticker(owner.owner.owner.owner.redoIndex, owner.newSticker, select = false, addToHistory = true)
        // The editor is held weakly, so the push and the flag reset are skipped if the activity is
        // gone.
        editor.get()?.pushAction(owner.owner.owner.owner)
        editor.get()?.isUndoing = false
    }
}
