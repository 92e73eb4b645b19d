/*
 * When loading failed and the holder is still at the captured position, switches the image view to
 * center-crop scaling.
 */
package com.dorderio.app.fragments.editor

import android.widget.ImageView

internal class ViewHolderImagePlaceholderScale(private val position: Int) : (Layers.ViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Layers.ViewHolder, failed: Boolean) {
        if (failed && holder.bindingAdapterPosition == position)
            holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }
}
