package com.dorderio.core.util

import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout

/**
 * Lets the user type into this field, or keeps its text as it is when not [editable]: the field
 * then takes no focus and shows no cursor.
 */
fun EditText.setEditable(editable: Boolean) {
    isFocusable = editable
    isFocusableInTouchMode = editable
    isCursorVisible = editable
}

/**
 * Takes away the error shown on this field of [fragment]'s screen (on its text input layout when
 * it has one, else on the field itself); with [removeSpace] the layout also frees the line it kept
 * for errors. Nothing happens once the screen is gone.
 */
fun EditText.resetError(fragment: Fragment, removeSpace: Boolean) {
    if (!fragment.isAdded) return
    val layout = generateSequence(parent) { it.parent }.filterIsInstance<TextInputLayout>().firstOrNull()
    if (layout != null) {
        layout.error = null
        if (removeSpace) layout.isErrorEnabled = false
    } else {
        error = null
    }
}

/**
 * The hash code of the activity showing this screen (the screen's own while it has none), by which
 * answers posted as events find the screen that asked.
 */
val Fragment.hostHashCode: Int
    get() = activity?.hashCode() ?: hashCode()
