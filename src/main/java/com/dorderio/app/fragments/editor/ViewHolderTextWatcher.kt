/*
 * On a text change in a field that is both focusable and focused, posts a cmdTextChanged event
 * with the new text (or the default prompt when the text is empty) and the layers' hash code.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.flyers.R
import resources.getString as resourceString

internal class ViewHolderTextWatcher(private val holder: Layers.ViewHolder) : (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(it: CharSequence, start: Int, before: Int, count: Int) {
        // While the field is unfocused, changes post nothing.
        if (holder.textField.isFocusable && holder.textField.isFocused)
            Event("cmdTextChanged", it.takeIf { it.isNotEmpty() }?.toString() ?: resourceString(R.string.double_tap_on_text_to_edit), holder.layers.hashCode(), flag = false).post(0L)
    }
}
