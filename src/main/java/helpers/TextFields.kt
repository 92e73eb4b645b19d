package helpers

import android.widget.EditText
import android.widget.TextView

/**
 * Brings [field] up to date after its text was set in code: an edit text gets its cursor at the
 * end of the new text, and the field redraws the state it shows (such as an error colour).
 */
fun updateTextField(field: TextView) {
    if (field is EditText)
        field.setSelection(field.length())
    field.refreshDrawableState()
}
