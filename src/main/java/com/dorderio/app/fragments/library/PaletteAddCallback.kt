/*
 * Handles the reply to adding a color. When a result arrives, it builds a placeholder color,
 * inserts it first in the given palette's colors, or in the context's color list when there is no
 * palette, and refreshes the palettes. With no result it shows progress and ends the placeholder
 * loading state.
 */
package com.dorderio.app.fragments.library

import api.ApiResponse

import com.dorderio.app.model.BrandKitColor

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.getColors

import org.json.JSONObject

class PaletteAddCallback(
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val palette: BrandKitPalette?
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        (response as ApiResponse<*>).apply {
            if (result != null) {
                BrandKitColor(result as JSONObject).apply {
                    isPlaceholder = true
                    // A color added without a palette gets palette id 0.
                    paletteId = this@PaletteAddCallback.palette?.paletteId ?: 0L
                    (this@PaletteAddCallback.palette?.colors
                        ?: getColors(holder.placeholders.brandKitContext))?.add(0, this)
                    holder.refreshPalettes()
                }
            } else {
                holder.placeholders.setProgressVisible()
                holder.setPlaceholdersLoading(false)
            }
        }
    }
}
