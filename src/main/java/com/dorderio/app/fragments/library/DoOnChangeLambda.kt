/*
 * Resets an empty field to a formatted zero when defaultToZero is set, then posts a
 * DoOnChangeRunnable wrapping this lambda to run later on the field.
 */
package com.dorderio.app.fragments.library

import callbacks.DoOnChangeRunnable
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.util.textString
import helpers.formatted

class DoOnChangeLambda(val defaultToZero: Boolean, val et: EditTextWithOnBack) : () -> Unit {
    override fun invoke() {
        if (defaultToZero && et.textString.isEmpty()) {
            val stringVal = 0.formatted
            et.setText(stringVal)
        }

        et.post(DoOnChangeRunnable(this))
    }
}
