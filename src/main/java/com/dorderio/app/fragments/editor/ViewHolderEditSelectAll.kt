package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.showKeyboard
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import resources.getString as resourceString
import extensions.lifecycleActivity

/**
 * Opens the keyboard for the holder's text field, and selects all of it if it still shows the
 * default prompt.
 */
internal class ViewHolderEditSelectAll(private val holder: Layers.ViewHolder, private val position: Int?) : () -> Unit {
    override fun invoke() {
        val newPosition = holder.bindingAdapterPosition

        // A null position, or a holder since bound to another row, makes this do nothing.
        if (position != null && position == newPosition) {
            holder.layers.lifecycleActivity?.showKeyboard(holder.textField)

            // Selecting the whole prompt lets the first keystroke replace it; other text keeps its
            // cursor.
            if (holder.textField.textString() == resourceString(R.string.double_tap_on_text_to_edit))
                holder.textField.setSelection(0, holder.textField.text.length)
        }
    }
}
