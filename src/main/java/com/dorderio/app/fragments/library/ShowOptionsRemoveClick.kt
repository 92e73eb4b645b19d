/*
 * Remove-button callback that deletes the menu's item through the elements held by the dialog
 * builder's listener; the dialog interface is ignored.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import com.dorderio.app.model.BrandKitAsset

class ShowOptionsRemoveClick<T : BrandKitAsset>(
        val dialog: ShowOptionsDialogBuilder<T>
) : (DialogInterface) -> Unit  {
    override fun invoke(dialogInterface: DialogInterface) {
        dialog.listener.elements.deleteItem(dialog.listener.item)
    }
}
