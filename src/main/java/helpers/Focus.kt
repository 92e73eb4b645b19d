package helpers

import android.view.View
import android.widget.EditText

/**
 * Gives this view the focus; an edit text also gets its cursor at the end of its text. Returns
 * whether the view took the focus.
 */
fun View.requestFocusOn(): Boolean {
    val focused = requestFocus()
    if (focused && this is EditText) {
        setSelection(text?.length ?: 0)
    }
    return focused
}
