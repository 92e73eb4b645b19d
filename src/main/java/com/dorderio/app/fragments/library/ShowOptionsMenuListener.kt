/*
 * Dispatches popup menu choices for one asset at a given position to the matching BrandKitElements
 * action: delete, download, view, rename or background removal. Deleting a section, or any item
 * when the list holds folders, first shows a confirmation alert whose buttons come from
 * ShowOptionsDialogBuilder. Other deletes run at once.
 */
package com.dorderio.app.fragments.library

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.dorderio.app.utilities.isBackgroundRemovalFree as isBackgroundRemoverFree
import com.dorderio.app.utilities.isProPlusOrDorderio
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragmentDefaults
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import com.dorderio.app.model.BrandKitAsset
import extensions.lifecycleActivity

/**
 *  This class is used for the option menu items in Assets
 */

class ShowOptionsMenuListener<T : BrandKitAsset>(val elements: BrandKitElements<T>, val item: T, val position: Int): PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.delete -> {
                if ((item.type == "SECTION") || elements.assetType == BrandKitAssetType.FOLDER)
                    elements.createAlertBuilderWithTitleForFragmentDefaults(R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                        ShowOptionsDialogBuilder(this@ShowOptionsMenuListener).invoke(this)
                    }.showDialogWithContentDescriptionsDefaults()
                else
                    elements.deleteItem(item)
            }
            R.id.download -> elements.downloadItem(item)

            R.id.view -> elements.viewItem(item)

            // The position is passed along so the rename can target that row.
            R.id.edit_name -> elements.editItemName(item, position)

            R.id.remove_background -> {
                // Unless isProPlusOrDorderio or isBackgroundRemoverFree holds, the upgrade flow
                // opens with this label; when allowed, the item goes to onItemAdded.
                if (!isProPlusOrDorderio() && !isBackgroundRemoverFree())
                    elements.lifecycleActivity.upgradeToDefault("Remove background in assets", false, true)
                else
                    elements.onItemAdded(item)
            }
        }

        // Every click counts as handled, including ids not matched above.
        return true
    }
}
