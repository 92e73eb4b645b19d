package com.dorderio.core.util

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import helpers.hideKeyboard

/**
 * Sets up the search field of a list: one line, with the keyboard's search key, which closes the
 * keyboard ([onDone]); a missing field is skipped.
 */
fun setUpTextField(field: EditText?) {
    if (field == null)
        return
    field.setSingleLine()
    field.imeOptions = EditorInfo.IME_ACTION_SEARCH
    field.onDone { hideKeyboard(field) }
}
