/*
 * Handles the overflow menu of a palette row. Edit name turns on editing through the owning
 * PalettesViewHolderSetup7. Delete asks for confirmation and then sends a DELETE for the palette.
 * Only a 204 status removes the palette from the brand kit's palette list, posts an update event
 * marked deleted and refreshes the holder.
 */
package com.dorderio.app.fragments.library

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.dorderio.app.model.Event
import com.dorderio.app.model.getPalettes
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragment
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptions
import com.dorderio.flyers.R
import analytics.Analytics
import extensions.lifecycleActivity

class PalettesViewHolderSetup71(
    val owner: PalettesViewHolderSetup7
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Every item id ends with true, even one that matches no branch, so the menu treats each
        // click as handled.
        when (item.itemId) {
            R.id.edit_name -> owner.setEditing(true)
            R.id.delete -> {
                createAlertBuilderWithTitleForFragment(owner.holder.fragment, R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                    positiveButton(R.string.remove) {
                        // Placeholders show until the response arrives. Any status other than 204
                        // calls setLoading and hides them again, and the palette stays in the
                        // list.
                        owner.holder.setPlaceholdersVisible(true)

                        Analytics.track("Remove library palette")

                        FirestarterK(
                            activity = owner.holder.fragment.lifecycleActivity,
                            endpoint =
                                owner.name +
                                    "/${owner.palette.id}",

                            method = MethodType.DELETE,
                            apiUrl = owner.context.apiUrl()
                        ) { result ->
                            // 204 means the palette was removed on the server
                            if (result.statusCode == 204) {
                                owner.context.getPalettes()?.remove(owner.palette)

                                Event(
                                    "cmdBrandKitPaletteUpdated",
                                    paletteForDeletion = owner.palette,
                                    deleted = true
                                ).post3(0)
                                owner.holder.refresh()
                            } else {
                                owner.holder.fragment.setLoading()
                                owner.holder.setPlaceholdersVisible(false)
                            }
                        }
                    }

                    // Cancel closes the dialog and changes nothing.
                    negativeButton(android.R.string.cancel) { }
                }.showDialogWithContentDescriptions()
            }
        }

        return true
    }
}
