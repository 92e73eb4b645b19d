package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

/**
 * Clears the images of a recycled row, cancelling their loads, so that a recycled row holds no
 * bitmap.
 */
class RecycledViewListener<T> : RecyclerView.RecyclerListener {

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? ItemViewHolder<*>)?.forEachImage { image ->
            Picasso.get().cancelRequest(image)
            image.setImageDrawable(null)
        }
    }
}
