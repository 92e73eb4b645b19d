/*
 * Shows the item's image placeholder only when loading did not fail and the holder is still at the
 * captured position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class ViewHolderShowThumbnailPosition(
        private val position: Int,
        private val item: EditorElement
) : (Layers.ViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Layers.ViewHolder, failed: Boolean) {
        if (!failed && position == holder.bindingAdapterPosition)
            holder.showImagePlaceholder(position, item)
    }
}
