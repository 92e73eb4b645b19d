/*
 * Ends section editing: hides the keyboard for the name field when a lifecycle activity exists,
 * then turns editing off.
 */
package com.dorderio.app.fragments.library

import helpers.hideKeyboard
import extensions.lifecycleActivity

class SectionViewHolderEditLambda(val holder: BrandKitElements<*>.SectionViewHolder) : () -> Unit {
    override fun invoke() {
        holder.elements.lifecycleActivity?.hideKeyboard(holder.nameField)
        holder.setEditing(false)
    }
}
