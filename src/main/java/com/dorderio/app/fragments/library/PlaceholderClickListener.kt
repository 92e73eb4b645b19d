/*
 * Handles a tap on a brand-kit placeholder. Without access it asks the owner to request it;
 * otherwise it shows progress and fetches the placeholder by name. SelectionCallback receives the
 * asset, records the selected placeholder, binds it into the tapped view and decides what the tap
 * does.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.hasAccess
import com.dorderio.app.utilities.requestAccess
import extensions.lifecycleActivity

class PlaceholderClickListener(
    private val name: String,
    private val holder: BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!hasAccess())
            holder.owner.requestAccess()
        else {
            holder.showProgress(true, true)
            holder.owner.brandKitContext.fetchPlaceholder(name, holder.owner.lifecycleActivity, SelectionCallback(v, holder, name))
        }
    }

    class SelectionCallback(
        val view: View,
        val holder: BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder,
        val name: String
    ) : (BrandKitAsset?) -> Unit {
        override fun invoke(asset: BrandKitAsset?) {
            holder.showProgress(false)
            holder.owner.selectedPlaceholder = name
            val child = holder.bindPlaceholder(view as ViewGroup, name, asset)

            // Branches are checked in order. Edit mode with an editable context and content opens
            // the editor. An editable context with content applies the element. Edit mode with no
            // bound child or an editable context opens the chooser. Anything else posts a
            // selection event.
            if (holder.owner.editMode && holder.owner.brandKitContext.isEditable() && child?.content()?.isNotEmpty() == true)
                holder.editPlaceholder(view, name, child)
            else if (holder.owner.brandKitContext.isEditable() && child?.content()?.isNotEmpty() == true)
                holder.owner.applyElement(child)
            else if (holder.owner.editMode && (child == null || holder.owner.brandKitContext.isEditable()))
                holder.choosePlaceholder(view, name, child)
            else
                Event("cmdBrandKitElementSelected", brandKitAsset = child, context = holder.owner.brandKitContext).post(0L)
        }
    }
}
