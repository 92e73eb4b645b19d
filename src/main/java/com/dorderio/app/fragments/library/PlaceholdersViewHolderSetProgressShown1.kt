/*
 * Deferred action that shows the progress overlay on a placeholder holder's container.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.alpha
import com.dorderio.core.util.setProgressVisibility
import extensions.isAlive as isUsable

class PlaceholdersViewHolderSetProgressShown1(private val holder: BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder
) : () -> Unit {
    override fun invoke() {
        // Both conditions are read when this runs, so a holder whose progress was turned off, or
        // whose fragment is no longer usable, shows nothing.
        if (holder.progressShown && holder.fragment.isUsable) {
            holder.containerView.alpha()
            holder.containerView.setProgressVisibility(0)
        }
    }
}
