/*
 * Handles the confirm click of an email-invite dialog. It validates the entered addresses through
 * InviteByEmailEmails, shows the progress view and posts the addresses, comma-joined, through
 * FirestarterK. On a SUCCESS status it dismisses the dialog, sets an unlock preference, logs an
 * analytics event and then runs onSuccess or shows a toast. Any other status shows either an input
 * hint on the field or a generic error.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import analytics.Analytics
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import analytics.eventParamsOf
import com.dorderio.core.util.iToast as showViewToastRes
import okhttp3.FormBody
import common.put as setBoolean

class InviteByEmailConfirm(
    val thisInviteByEmail: Activity,
    val progressMain: View,
    val emailsIfValid: InviteByEmailEmails,
    val onSuccess: (() -> Unit)?,
    val etEmails: EditText
) : (DialogInterface) -> Boolean {
    /**
     * Returns true only when a request was actually sent.
     */
    override fun invoke(d: DialogInterface): Boolean {
        var result = false

        // Ignore the click while a previous invite request is still running
        if (progressMain.visibility != View.VISIBLE) {
            // Shadows the property with the validated list; null means validation failed and
            // InviteByEmailEmails has already shown its toast.
            val emailsIfValid = this.emailsIfValid()

            if (emailsIfValid != null) {
                progressMain.setProgressVisibility(View.VISIBLE)
                FirestarterK(
                    thisInviteByEmail,
                    method = "inkive/sendbulkemailstojoin",
                    formBody = FormBody.Builder().add("emails", emailsIfValid.joinToString(separator = ",")).build(),
                    onResponse = { response ->

                        progressMain.setProgressVisibility(View.GONE)

                        if (response.status == "SUCCESS") {
                            d.dismissSafely()
                            userPrefs.setBoolean("prefsKeyUnlockedImageSearch", true)
                            Analytics.logEvent("Email invite",
                                eventParamsOf("addresses", "${emailsIfValid.size}"))
                            // The safe call yields null only when onSuccess is null, so the
                            // "finished" toast appears only when there is no callback.
                            onSuccess?.invoke() ?: thisInviteByEmail.showContextToastRes(R.string.finished)
                        } else {
                            // A failed status with a code below 400, such as 200, is read as
                            // rejected input and prompts for valid emails; codes of 400 and above
                            // show the generic processing error.
                            if (response.code < 400)
                                etEmails.showViewToastRes(R.string.please_enter_valid_emails_separated_by_comma)
                            else
                                thisInviteByEmail.showRequestProcessingError()
                        }
                    })
                // This is set while the request is still in flight; the dialog is dismissed later,
                // in onResponse.
                result = true
            }
        }

        return result
    }
}
