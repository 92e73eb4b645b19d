/*
 * When invoked, shows the keyboard for the held EditText through the activity found from the
 * weakly held context. Nothing happens if the reference is null, the context has been collected,
 * or no activity is found.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.widget.EditText
import helpers.findActivity
import com.dorderio.app.utilities.showKeyboard as showKeyboardForEditText
import java.lang.ref.WeakReference

class ContextLayoutCallback(
    private val contextRef: WeakReference<Context>?,
    private val thisOnLaidOut: EditText
) : () -> Unit {
    override fun invoke() {
        contextRef?.get()?.findActivity()?.showKeyboardForEditText(thisOnLaidOut)
    }
}
