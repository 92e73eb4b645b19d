/*
 * If the holder is still at the captured position and its image view has no drawable, marks the
 * item's thumbUrl as failed and shows the placeholder.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class ViewHolderRequestThumbnailFallback(private val holder: Layers.ViewHolder, private val position: Int, private val item: EditorElement) : () -> Unit {
    override fun invoke() {
        if (holder.bindingAdapterPosition == position && holder.imageView.drawable == null) {
            item.thumbUrl = "failed"

            holder.showImagePlaceholder(position, item)
        }
    }
}
