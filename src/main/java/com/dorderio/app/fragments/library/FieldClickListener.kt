/*
 * Click listener that looks up the field for the tapped view, checks access, and then loads user
 * details into FieldClickAction.
 */
package com.dorderio.app.fragments.library

import android.view.View

class FieldClickListener(val holder: BrandKitElementsWithPlaceholders.FieldsViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.fieldViews[v]?.let { field ->
            if (holder.placeholders.ensureAccess(true, "Brand Kit Fields"))
                holder.withUserDetails(callback = FieldClickAction(this, field, v))
        }
    }
}
