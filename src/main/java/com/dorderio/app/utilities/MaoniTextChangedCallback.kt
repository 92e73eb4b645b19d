/*
 * Text-change listener that clears the error shown on the comment field each time it is invoked.
 */
package com.dorderio.app.utilities

import android.text.Editable
import android.widget.EditText
import logging.Logger2

class MaoniTextChangedCallback(private val etComment: EditText) : (Editable) -> Unit {

    override fun invoke(it: Editable) {
        Logger2.clearError(etComment)
    }

}
