/*
 * Handles the response to a report upload. A status below 300 dismisses the dialog, shows a
 * finished toast and runs onSuccess. Otherwise, when dismissDialog reports true, it shows a
 * processing error and opens an e-mail to the PDF address.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import resources.getString as getStringRes
import intents.FragmentUtils
import org.json.JSONObject
import logging.Logger2

class SendPdfCallback(
    private val activity: ToolbarActivity,
    private val body: String,
    private val joData: JSONObject,
    private val subject: String,
    private val onSuccess: () -> Unit
) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        Logger2.log("newadmin/bugtracker: ${response.statusCode}")

        if (response.statusCode < 300) {
            activity.dismissDialog()
            showContextToastRes(activity, R.string.finished)
            onSuccess()
        } else {
            // The error toast and the e-mail happen only when dismissDialog returns true;
            // otherwise the failure ends with the log line alone.
            if (activity.dismissDialog()) {
                activity.toastRequestProcessingError()

                val mailBody = StringBuilder(body).apply {
                    append("\n\n\n\n")

                    // After four newlines, each JSON key not in reservedKeys is appended as a
                    // "key: value" line; for example, a key page holding 3 becomes "page: 3".
                    joData.keys().forEach {
                        if (it !in reservedKeys) appendLine("$it: ${joData[it]}")
                    }
                }.toString()

                // Upload failed, so the report is offered by e-mail instead
                FragmentUtils.sendEmail(activity, getStringRes(R.string.pdf_at_dorderio_com), subject, mailBody)
            }
        }
    }
}
