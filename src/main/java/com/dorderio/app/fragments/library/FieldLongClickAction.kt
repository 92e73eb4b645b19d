/*
 * Long-press path: once user details arrive, it records the field key and opens the field editor
 * with the current value, whatever the restriction state.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField
import extensions.lifecycleActivity

class FieldLongClickAction(private val listener: FieldLongClickListener, private val field: BrandKitField, private val view: View) : (Map<String, List<String>>) -> Unit {
    override fun invoke(details: Map<String, List<String>>) {
        listener.holder.placeholders.lastFieldKey = field.key

        val holder = listener.holder
        val group = view as ViewGroup
        val value = field.getValue(details)
        // Nothing opens if the placeholders have no lifecycle activity.
        holder.placeholders.lifecycleActivity?.let { activity -> field.edit(activity, value, EditFieldAction(holder, group, field)) }
    }
}
