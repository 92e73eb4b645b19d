/*
 * Once a replacement sticker is ready, builds a fresh element for it and rewrites undo history so
 * records that referenced the old image use the new element.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker

internal class UpdateUndoStackCallback(
    private val originalUrl: String?,
    private val originalThumbUrl: String?
) : (StickerViewEditorActivity, Sticker) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity, sticker: Sticker) {
        activity.run {
            val newElement = createElementForSticker(sticker)

            // Point undo records that still reference the original image at the new element
            undoStack.forEach {
                (it as? StickerViewEditorActivity.StickerActionRecord)?.let { action ->
                    if (action.oldElement?.url == originalUrl && action.oldElement?.thumbUrl == originalThumbUrl)
                        // Both url and thumbUrl must match. The safe calls yield null for a
                        // missing element, so a record with no element matches when both originals
                        // are null.
                        action.oldElement = newElement

                    if (action.newElement?.url == originalUrl && action.newElement?.thumbUrl == originalThumbUrl)
                        action.newElement = newElement
                }
            }
        }
    }
}
