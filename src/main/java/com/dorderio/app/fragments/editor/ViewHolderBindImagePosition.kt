/*
 * A load callback that asks the holder for the item's thumbnail only when loading did not fail and
 * the holder is still at the captured position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class ViewHolderBindImagePosition(
        private val position: Int,
        private val item: EditorElement
) : (Layers.ViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Layers.ViewHolder, failed: Boolean) {
        if (!failed && position == holder.bindingAdapterPosition) {
            holder.requestThumbnailIfNeeded(position, item)
        }
    }
}
