/*
 * Fills an error dialog with an OK button, and adds a translate button when the message is flagged
 * not localized and the user's language is not English.
 */
package com.dorderio.app.utilities

import dialog.DialogBuilder
import com.dorderio.flyers.R
import f0.openUrl
import helpers.copyToClipboard as showErrorDialog
import java.net.URLEncoder

class ShowCommonErrorDialog(
        private val payment: Payment,
        private val notLocalized: Boolean,
        private val message: String
) : (DialogBuilder) -> Unit {
    override fun invoke(dialog: DialogBuilder) {
        if (notLocalized && userLocale.language != "en")
            // The translate button first calls showErrorDialog with the message, then opens a web
            // translation page for the user's language with the message URL-encoded as UTF-8.
            dialog.neutralButton(R.string.translate) {
                payment.activity?.run { showErrorDialog(this, message, R.string.text_copied_to_clipboard, R.string.error) }

                payment.activity?.openUrl(
                        "https://translate.google.com/?sl=auto&tl=${userLocale.language}&text=${URLEncoder.encode(message, "utf-8")}&op=translate"
                )
            }
        dialog.positiveButton(android.R.string.ok) {}
    }
}
