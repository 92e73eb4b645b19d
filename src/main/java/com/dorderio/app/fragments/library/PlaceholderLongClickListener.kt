/*
 * Long-press counterpart of the placeholder tap, with the same access check and fetch by name. Its
 * SelectionCallback binds the result into the pressed view. A bound child with content always
 * opens the editor, while an empty or missing one opens the chooser only in edit mode. Otherwise
 * nothing happens.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.utilities.hasAccess
import com.dorderio.app.utilities.requestAccess
import extensions.lifecycleActivity

class PlaceholderLongClickListener(
    private val name: String,
    private val holder: BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        if (!hasAccess())
            holder.owner.requestAccess()
        else {
            holder.showProgress(true, true)
            holder.owner.brandKitContext.fetchPlaceholder(name, holder.owner.lifecycleActivity, SelectionCallback(v, holder, name))
        }

        // Always consumes the long press, even when only access was requested.
        return true
    }

    class SelectionCallback(
        private val view: View,
        private val holder: BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder,
        private val name: String
    ) : (BrandKitAsset?) -> Unit {
        override fun invoke(asset: BrandKitAsset?) {
            holder.showProgress(false)
            holder.owner.selectedPlaceholder = name
            val child = holder.bindPlaceholder(view as ViewGroup, name, asset)

            if (child?.content()?.isNotEmpty() == true)
                holder.editPlaceholder(view, name, child)
            else if (holder.owner.editMode)
                holder.choosePlaceholder(view, name, child)
        }
    }
}
