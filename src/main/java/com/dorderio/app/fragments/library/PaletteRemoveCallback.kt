/*
 * Handles the reply to deleting a color. On success it removes the color from its palette, or from
 * the context's color list, and refreshes the palettes. Otherwise it shows progress and ends the
 * placeholder loading state.
 */
package com.dorderio.app.fragments.library

import api.ApiResponse

import com.dorderio.app.model.BrandKitColor

import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.getColors

class PaletteRemoveCallback(
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val color: BrandKitColor,
    private val palette: BrandKitPalette?
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        (response as ApiResponse<*>).apply {
            when (code) {
                // Only code 204 counts as success. Any other code, including other 2xx codes,
                // leaves the list unchanged.
                204 -> {
                    (palette?.colors ?: getColors(holder.placeholders.brandKitContext))?.remove(color)
                    holder.refreshPalettes()
                }
                else -> {
                    holder.placeholders.setProgressVisible()
                    holder.setPlaceholdersLoading(false)
                }
            }
        }
    }
}
