/*
 * Runs after an image loads into a recycler cell. On success it stores the drawable's real size on
 * the element and clears its placeholder flag.
 */
package com.dorderio.app.fragments.library

import android.widget.ImageView

import com.dorderio.app.model.BrandKitElement

import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.RecyclerViewHolder

class SetValueLoadCallback(
    private val value: BrandKitElement?,
    private val ivImage: ImageView
) : ((RecyclerViewHolder<*>, Boolean) -> Unit) {
    override fun invoke(viewHolder: RecyclerViewHolder<*>, loaded: Boolean) {
        if (loaded) {
            // Take the real size from the loaded image
            value?.size = Size(ivImage.drawable.intrinsicWidth, ivImage.drawable.intrinsicHeight)
            // A failed load leaves both the size and the placeholder flag unchanged.
            value?.isPlaceholder = false
        }
    }
}
