/*
 * Text-change callback that calls logView on the email field for every change.
 */
package com.dorderio.app.utilities

import android.widget.EditText
import analytics.logView

class InviteEmailsWatcher(private val etEmails: EditText) : (CharSequence, Int, Int, Int) -> Unit {
    override fun invoke(text: CharSequence, start: Int, before: Int, count: Int) {
        logView(etEmails)
    }
}
