/*
 * Performs a replacement redo on the UI thread. It syncs the stored elements' scales from the
 * stickers, removes the old sticker and places the new one at the redo index. A DrawableSticker
 * with saved SVG text is reloaded and inserted by RedoLoadedSvgCallback; any other sticker is
 * inserted and its action pushed right away.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

internal class RedoSvgOrSticker(val owner: RedoReplaceOnEditor, val newSticker: Sticker) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        owner.owner.owner.newElement?.scale = newSticker.scale / 1f
        // When there is no old sticker, the record's old element is set to null instead of getting
        // a scale.
        owner.owner.oldSticker?.let {
            owner.owner.owner.oldElement?.scale = it.scale / 1f
        } ?: run {
            owner.owner.owner.oldElement = null
        }

        // Goes on only with a valid index and either no old sticker or a successful removal. For
        // example, a redoIndex of -1 or a removal returning false leaves the view unchanged and
        // only clears the undo flag.
        if (owner.owner.owner.redoIndex > -1 && (owner.owner.oldSticker == null || activity.findViewById<StickerView>(R.id.stickerView).removeSticker(owner.owner.oldSticker, false, reposition = false, true))) {
            val editor = WeakReference(activity)
            val svgString = owner.owner.owner.newElement?.svgString

            if (svgString != null && newSticker is DrawableSticker)
                // The provider discards the SVG read by the sticker and substitutes the saved
                // string.
                newSticker.replaceSvg(activity.findViewById(R.id.stickerView), onLoaded = RedoLoadedSvgCallback(this, editor), modifySvg = RedoSvgProvider(svgString))
            else {
                activity.findViewById<StickerView>(R.id.stickerView).insertSticker(owner.owner.owner.redoIndex, newSticker, select = false, addToHistory = true)
                activity.pushAction(owner.owner.owner)
                activity.isUndoing = false
            }

            // The old sticker is released right after it is removed, even while the new sticker's
            // SVG may still be loading.
            owner.owner.oldSticker?.release()
        } else {
            activity.isUndoing = false
        }
    }
}
