/*
 * Starts the long-press edit flow by loading user details for the mapped field.
 */
package com.dorderio.app.fragments.library

import android.view.View

class FieldLongClickListener(val holder: BrandKitElementsWithPlaceholders.FieldsViewHolder) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        holder.fieldViews[v]?.let { field ->
            holder.withUserDetails(callback = FieldLongClickAction(this, field, v))
        }

        // Consumes every long click, mapped or not.
        return true
    }
}
