/*
 * Confirm handler for deleting a page: it takes the item at the current page and, when checkOnline
 * returns false, shows progress and calls deleteDesign with it.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.utilities.checkOnline
import extensions.lifecycleActivity

class PageOrderDeleteConfirmed(private val o: PageOrderDelete) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        val order = o.order
        // An out-of-range current page yields null, so nothing is deleted.
        order.items.getOrNull(order.currentPage)?.let {
            if (!checkOnline(order.lifecycleActivity)) {
                order.setProgressVisibility(View.VISIBLE)
                order.deleteDesign(it)
            }
        }
    }
}
