package com.dorderio.app.utilities

import android.text.Editable
import android.widget.EditText
import util.Logger2

class MaoniTextChangedCallback(private val etComment: EditText) : (Editable) -> Unit {

    override fun invoke(it: Editable) {
        // Any edit clears the error shown on the comment field.
        Logger2.clearError(etComment)
    }

}
