/*
 * Configures the removal confirmation dialog. Its remove button deletes the listener's item
 * through ShowOptionsRemoveClick. Its cancel button does nothing, through ShowOptionsCancelClick.
 */
package com.dorderio.app.fragments.library

import com.dorderio.flyers.R
import dialog.DialogBuilder
import com.dorderio.app.model.BrandKitAsset

class ShowOptionsDialogBuilder<T : BrandKitAsset>(val listener: ShowOptionsMenuListener<T>): (DialogBuilder) -> Unit {
    override fun invoke(it: DialogBuilder) {
        with(it) {
            positiveButton(R.string.remove, ShowOptionsRemoveClick(this@ShowOptionsDialogBuilder))
            negativeButton(android.R.string.cancel, ShowOptionsCancelClick)
        }

    }
}
