package com.dorderio.core.util

import android.widget.EditText

/** Applies whitelabeling to the given [EditText] with [animateIfTransformed] enabled */
object WhitelabelEditText : (EditText) -> Unit {
    /**
     * Lets this be passed wherever an (EditText) -> Unit is expected.
     */
    override fun invoke(text: EditText) {
        applyWhitelabelToEditText(text, animateIfTransformed = true)
    }
}
