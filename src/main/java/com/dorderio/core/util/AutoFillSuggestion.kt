package com.dorderio.core.util

import android.view.View
import android.widget.EditText

/**
 * Offers [suggestion] (a saved entry) for this field: when the field gets the focus while empty, it
 * is filled with the suggestion, selected so that typing replaces it, and [onChosen] runs. A focus
 * listener set before keeps being called.
 */
fun EditText.addAutoFill(suggestion: String, onChosen: () -> Unit) {
    val previous = onFocusChangeListener
    onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
        previous?.onFocusChange(view, hasFocus)

        if (hasFocus && text.isNullOrEmpty()) {
            setText(suggestion)
            selectAll()
            onChosen()
        }
    }
}
