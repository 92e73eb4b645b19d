/*
 * Returns a callback that, after a load attempt succeeds for a still-bound holder, reloads uri
 * into the holder's image view with the given fitting step and drops uri from justCreatedUrls once
 * that reload succeeds.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.core.base.recycler.ItemViewHolder
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

internal fun TemplatePlaceholderFiller.getImageLoadCallback(position: Int, uri: String, holder: TemplatePlaceholderFiller.ImagePlaceholderViewHolder, fitCenterCrop: (Recycler<TemplatePlaceholder>, RequestCreator) -> Unit): suspend (ItemViewHolder<TemplatePlaceholder>, Boolean) -> Unit {
    return { itemHolder: ItemViewHolder<TemplatePlaceholder>, success: Boolean ->
        if (position == itemHolder.currentPosition && success) { // This may have been recycled
            // Nothing happens if the holder has no recycler.
            itemHolder.recycler?.let { recycler ->
                // The third parameter keeps its default value
                recycler.loadImage(uri, holder.imageView, viewHolder = itemHolder, modification = fitCenterCrop) { _, loaded ->
                    if (loaded) {
                        // A failed reload leaves uri in justCreatedUrls.
                        justCreatedUrls.remove(uri)
                    }
                }
            }
        }
    }
}
