/*
 * Applies loaded placeholder assets to a holder's views, keyed by placeholder key.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

class PlaceholdersViewHolderUpdate1(private val holder: BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // A null map still reaches every view, and each one is updated with a null asset.
        @Suppress("UNCHECKED_CAST")
        val assets = result as Map<String, BrandKitAsset>?

        holder.placeholderViews.forEach { (key, view) ->
            holder.updatePlaceholder(view, key, assets?.get(key))
        }

        // A non-null map, even an empty one, is stored on the holder.
        if (assets != null) {
            holder.updateAssets(assets)
        } else {
            // With no assets, the placeholders are hidden and the fragment reloads its items.
            holder.setPlaceholdersShown(false)
            holder.fragment.refreshItems()
        }
    }
}
