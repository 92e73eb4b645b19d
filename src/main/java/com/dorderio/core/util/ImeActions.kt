package com.dorderio.core.util

import android.view.inputmethod.EditorInfo
import android.widget.TextView

/**
 * Sets this one-line field up so that the keyboard's action key reads "Done" (its press then goes
 * to the field's editor action listener, see [onImeAction]).
 */
fun TextView.initImeAction() {
    setSingleLine()
    imeOptions = EditorInfo.IME_ACTION_DONE
}
