/*
 * Reads the field, splits it on commas and trims each part. It returns the parts only if every one
 * passes isValidEmail; blank text or any invalid part shows the same hint toast and returns null.
 */
package com.dorderio.app.utilities

import android.widget.EditText
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import com.dorderio.core.util.iToast as showViewToastRes

class InviteByEmailEmails(val etEmails: EditText) : () -> List<String>? {
    override fun invoke(): List<String>? {
        val text = etEmails.textString

        if (text.trim().isEmpty()) {
            etEmails.showViewToastRes(R.string.please_enter_valid_emails_separated_by_comma)
            return null
        }

        val emails = text.split(",").map { it.trim() }
        val emailsIfValid = emails.filter(::isValidEmail)

        // One bad part rejects everything; for example, three parts with two valid give 3 != 2.
        if (emails.size != emailsIfValid.size) {
            etEmails.showViewToastRes(R.string.please_enter_valid_emails_separated_by_comma)
            return null
        }

        return emails
    }
}
