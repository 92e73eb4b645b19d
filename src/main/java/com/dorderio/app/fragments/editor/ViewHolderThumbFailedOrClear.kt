/*
 * A main-thread step after thumbnail decoding threw, which acts only while the holder is still at
 * the captured position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

internal class ViewHolderThumbFailedOrClear(private val thumbnail: String, private val position: Int, private val item: EditorElement) : (Layers.ViewHolder) -> Unit {
    override fun invoke(holder: Layers.ViewHolder) {
        if (position == holder.bindingAdapterPosition) {
            // A data-URL thumbnail is marked as failed and gets the placeholder; any other string
            // clears the image and resets the alpha to fully opaque.
            if (thumbnail.startsWith("data:")) {
                item.thumbUrl = "failed"

                holder.showImagePlaceholder(position, item)
            } else {
                holder.imageView.alpha = 1f
                holder.imageView.setImageDrawable(null)
            }
        }
    }
}
