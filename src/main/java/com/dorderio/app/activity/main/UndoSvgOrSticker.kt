/*
 * Reverses a replacement on the UI thread. It syncs the stored elements' scales, removes the new
 * sticker and restores the old one at the undo index. A DrawableSticker with saved SVG text is
 * reloaded and inserted by UndoLoadedSvgCallback; any other sticker is inserted directly, and
 * neither path pushes an action.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

internal class UndoSvgOrSticker(val owner: UndoReplaceOnEditor, val oldSticker: Sticker) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        owner.owner.owner.oldElement?.scale = oldSticker.scale / 1f
        // Without a new sticker, the record's new element is set to null instead of getting a
        // scale.
        owner.owner.newSticker?.let {
            owner.owner.owner.newElement?.scale = it.scale / 1f
        } ?: run {
            owner.owner.owner.newElement = null
        }

        // An undo index of -1, or a removal that returns false, skips the restore and only clears
        // the undo flag.
        if (owner.owner.owner.undoIndex > -1 && (owner.owner.newSticker == null || activity.findViewById<StickerView>(R.id.stickerView).removeSticker(owner.owner.newSticker, false, reposition = false, true))) {
            val editor = WeakReference(activity)
            val svgString = owner.owner.owner.oldElement?.svgString

            if (svgString != null && oldSticker is DrawableSticker)
                // The saved SVG string replaces whatever the sticker would load.
                oldSticker.replaceSvg(activity.findViewById(R.id.stickerView), onLoaded = UndoLoadedSvgCallback(this, editor), modifySvg = UndoSvgProvider(svgString))
            else {
                activity.findViewById<StickerView>(R.id.stickerView).insertSticker(owner.owner.owner.undoIndex, oldSticker, select = false, addToHistory = true)
                activity.isUndoing = false
            }

            // The removed new sticker is released at once, even while the old sticker's SVG may
            // still be loading.
            owner.owner.newSticker?.release()
        } else {
            activity.isUndoing = false
        }
    }
}
