/*
 * Shows the soft keyboard for the holder's name field through the elements' lifecycle activity; it
 * does nothing when that activity is null.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.showKeyboard as showKeyboardForEditText
import extensions.lifecycleActivity

class NamedElementViewHolderEditLambda(val holder: BrandKitElements<*>.NamedElementViewHolder) : () -> Unit {
    override fun invoke() {
        holder.elements.lifecycleActivity?.showKeyboardForEditText(holder.nameField)
    }
}
