/*
 * Background result handler for redoing a replacement. A non-null new sticker is handed to
 * RedoSvgOrSticker on the UI thread, while null only clears the editor's undo flag if the activity
 * still exists.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RedoReplaceOnEditor(val owner: StickerActionRecordRedo2) : (AnkoAsyncContext<StickerViewEditorActivity>, Sticker?) -> Unit {
    override fun invoke(it: AnkoAsyncContext<StickerViewEditorActivity>, newSticker: Sticker?) {
        if (newSticker != null)
            it.uiThread(RedoSvgOrSticker(this, newSticker))
        else
            it.weakRef.get()?.isUndoing = false
    }
}
