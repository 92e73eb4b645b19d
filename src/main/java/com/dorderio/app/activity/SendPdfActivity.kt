/*
 * Shows a dialog reporting that an imported PDF failed and, once the user agrees, sends a short
 * report built from the project id and its PDF path. The dialog's Send button is rewired after the
 * dialog is shown, so the dialog stays open until sending calls back. Whichever way the dialog
 * goes away, its dismiss listener closes the activity.
 */
package com.dorderio.app.activity

import android.content.DialogInterface
import android.os.Bundle
import resources.getString as getFormattedString
import resources.getString as getStringResource
import com.dorderio.app.utilities.findPdfProjectPath
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.sendPdf
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R
import common.getStringForUrl as getStringPref

class SendPdfActivity : ToolbarActivity() {
    override val layoutResId = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.report_pdf)

        // Without a project id the activity closes before any dialog is built.
        val projectId = intent.getStringExtra("argProjectId") ?: return finish()
        val reportedUrl = findPdfProjectPath(projectId)
        // The title falls back to "PDF" when no path is found or the name lookup yields null.
        val name = reportedUrl?.let { getStringPref("prefsKeyNameForUrl_", it, getPrefs()) } ?: "PDF"

        val alert = createAlertBuilderWithMessage(
            this,

            getStringResource(R.string.holy_moly_the_pdf_you_imported_is_not_responding)
                    + "\n" + getStringResource(R.string.can_one_of_our_developers_check_your_file_to_investigate_this_further_q),

            getFormattedString(R.string.failed_to_import_s, name)
        ) {
            setPositiveButton(R.string.send_pdf) { }
            setNegativeButton(android.R.string.cancel) { }
        }

        val d = alert.showDialogWithContentDescriptionsDefaults(feedback.button.contact.key)

        // Replacing the listener after show keeps the dialog from closing by itself on click.
        d?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            val sb = StringBuilder()
            sb.append("FAILED PDF IMPORT: ")
            sb.append(projectId)
            sb.append(' ')
            // With no path the report reads, for example, "FAILED PDF IMPORT: abc -URL missing-".
            sb.append(reportedUrl?.hideUrl() ?: "-URL missing-")

            // Dismissing here also finishes the activity through the dismiss listener below.
            sendPdf(sb.toString(), "PDF_fail") {
                d.dismissSafely()
            }
        }

        d?.setOnDismissListener { finish() }
    }
}
