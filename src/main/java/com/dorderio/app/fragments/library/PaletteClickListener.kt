/*
 * Handles taps on palette cells. A tap on a cell with no color opens the color picker to add one.
 * When the user can't edit, a tap on a color copies its hex code. When the user can edit and has
 * asset rights, a tap opens a popup menu whose choices go to the menu listener, which is given
 * this listener to read the holder, color, palette and item.
 */
package com.dorderio.app.fragments.library

import android.view.View

import com.dorderio.app.model.BrandKitColor

import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.flyers.R

import intents.createIntent

import menus.ActionPopupMenu

import helpers.copyToClipboard
import extensions.lifecycleActivity

class PaletteClickListener(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    val color: BrandKitColor?,
    val palette: BrandKitPalette?,
    val item: Int?
) : View.OnClickListener {
    override fun onClick(view: View) {
        // A null color marks the add cell, so the picker opens with no color selected.
        if (color == null) {
            holder.placeholders.apply {
                paletteSearch = ""
                // The palette and color are kept on the holder before the picker starts, and the
                // color is null here.
                holder.selectedPalette = palette
                holder.selectedColor = color
                startActivityForResult(
                    lifecycleActivity?.let {
                        createIntent(
                            it,
                            ColorPickerActivity::class.java,
                            "argShowBrandKitAndAddToRecent" to false,
                            "item" to item,
                            "argDisableNoColorOption" to true,
                            "argBrandKitContext" to (if (holder.placeholders.brandKitContext.isCompany()) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
                        )
                    },
                    9103
                )
            }
        } else {
            // Without edit rights, a tap copies the color's hex code to the clipboard.
            if (!holder.placeholders.canEdit) {
                holder.placeholders.lifecycleActivity?.copyToClipboard(
                    color!!.hexCode,
                    R.string.colors,
                    R.string.color_copied_to_clipboard,
                    R.string.error
                )
            } else {
                // If this check fails, the tap does nothing.
                if (holder.placeholders.canEditAssets(true)) {
                    holder.placeholders.lifecycleActivity?.let { act ->
                        ActionPopupMenu(act, view).apply {
                            addItems(
                                R.id.edit to R.string.edit,
                                R.id.delete to R.string.remove
                            )
                            // The ids set here are copy and delete, while the items added above
                            // are edit and delete.
                            itemIds = intArrayOf(R.id.copy, R.id.delete)
                            inflate(R.menu.brand_kit_color).apply {
                                // The copy item is titled with the color's hex code.
                                menu.findItem(R.id.copy)?.title = color!!.hexCode
                            }
                            setOnMenuItemClickListener(PaletteEditMenuItemClickListener(this@PaletteClickListener))
                            show()
                        }
                    }
                }
            }
        }
    }
}
