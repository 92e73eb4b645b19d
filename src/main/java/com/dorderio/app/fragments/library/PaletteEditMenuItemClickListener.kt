/*
 * Acts on the popup menu choices for a palette color. Copy puts the hex code on the clipboard.
 * Edit reopens the color picker with the current palette and color selected. Delete turns on the
 * loading state and sends a DELETE request whose reply goes to the remove callback.
 */
package com.dorderio.app.fragments.library

import analytics.Analytics

import android.view.MenuItem

import androidx.appcompat.widget.PopupMenu

import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.flyers.R

import intents.createIntent

import helpers.copyToClipboard
import extensions.lifecycleActivity

class PaletteEditMenuItemClickListener(private val clickListener: PaletteClickListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean = with(clickListener) {
        when (menuItem.itemId) {
            // This is the same clipboard copy that a tap does for users who can't edit.
            R.id.copy -> {
                holder.placeholders.lifecycleActivity?.copyToClipboard(
                    color!!.hexCode,
                    R.string.colors,
                    R.string.color_copied_to_clipboard,
                    R.string.error
                )
            }
            // This matches the add flow in the click listener, except that the selected color is
            // set, so the picker edits that color.
            R.id.edit -> {
                with(holder.placeholders) {
                    paletteSearch = ""
                    holder.selectedPalette = palette
                    holder.selectedColor = color
                    startActivityForResult(lifecycleActivity?.let {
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
            }
            R.id.delete -> {
                // Placeholders are put into the loading state before the request, and the remove
                // callback ends that state on failure.
                holder.setPlaceholdersLoading(true)
                Analytics.logEvent("Remove library ${color!!.name}")
                FirestarterK<Any>(
                    holder.placeholders.lifecycleActivity,
                    "${holder.endpoint()}/${color!!.id}",
                    server = holder.placeholders.brandKitContext.serverUrl(),
                    method = MethodType.DELETE,
                    callback = PaletteRemoveCallback(holder, color!!, palette)
                )
            }
        }
        // True is returned for every item, including ids that match no branch.
        true
    }
}
