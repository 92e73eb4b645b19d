/*
 * Checks a name for a new palette. When the name is non-empty, it sends the palette to the brand
 * kit's palette endpoint and shows placeholders while the request runs. If the response has data,
 * it is parsed into the palette that is stored and posted; if not, the placeholders are hidden
 * again.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.getPalettes
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.flyers.R
import org.json.JSONObject
import analytics.Analytics
import extensions.lifecycleActivity

class PalettesViewHolderSeeAll1(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder
) : (String) -> Int? {
    /**
     * Returns null when the name is accepted, or a string resource id to show as the error.
     */
    override fun invoke(name: String): Int? {
        // Add the new item to the front of the list
        return if (name.isNotEmpty()) {
            val palette = BrandKitPalette()

            holder.fragment.brandKitContext.getPalettes()?.let {
                // The order is one past the last stored palette's order, so a last order of 4
                // gives 5 and an empty list gives 1.
                palette.order = (it.lastOrNull()?.order ?: 0) + 1
            } ?: run {
                // When there is no palette list at all, the palette is marked local and gets no
                // order.
                palette.local = true
            }

            palette.name = name

            holder.setPlaceholdersVisible(true)

            Analytics.track("Add library palette")

            FirestarterK(
                activity = holder.fragment.lifecycleActivity,
                endpoint =
                    BrandKitAssetType.PALETTE.getEndpoint(
                        holder.fragment.brandKitContext.endpointScope()
                    ),
                body =
                    palette.toJsonWithId().toRequestBody(),
                apiUrl = holder.fragment.brandKitContext.apiUrl()
            ) {
                val json = it.data

                if (json != null) {
                    // The palette built from the server's JSON is the one stored and posted, not
                    // the locally built one.
                    val newPalette = BrandKitPalette(json as JSONObject)
                    holder.fragment.brandKitContext.getPalettes()?.add(0, newPalette)

                    Event("cmdBrandKitPaletteUpdated", newPalette).post3(0)
                    holder.refresh()
                } else {
                    // A response without data keeps the list unchanged.
                    holder.fragment.setLoading()
                    holder.setPlaceholdersVisible(false)
                }
            }

            null
        } else {
            R.string.must_not_be_empty
        }
    }
}
