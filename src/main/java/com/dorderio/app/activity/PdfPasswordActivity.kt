/*
 * Asks for the password of a protected PDF whose path comes from itemKey, and stores it encrypted
 * in prefs under a key built from that path. If a conversion is pending for the path, it starts
 * PdfConvertService. Otherwise it imports the PDF behind a progress dialog. The activity finishes
 * when the password dialog closes without an import, when the import's progress dialog is
 * dismissed first, or on a matching cancel event.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.text.InputType
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.importPdfFromPath
import com.dorderio.app.utilities.prefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showEditTextDialogWithDefaults
import com.dorderio.core.util.startNotificationService
import com.dorderio.flyers.R
import resources.getString as formatString
import common.put as putString
import crypto.encrypt
import org.jetbrains.anko.intentFor
import ui.showError

class PdfPasswordActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.enter_password)

        val path = itemKey

        // Without a path there is no file to unlock and no prefs key to build.
        if (path == null || path.isEmpty()) {
            finish()
            return
        }

        // Set once an import starts, so that dismissing the password dialog does not close the
        // activity while the progress dialog is showing.
        var performingImport = false

        showEditTextDialogWithDefaults(
            titleRes = R.string.enter_password,
            hintRes = R.string.password,
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD,
            onPreConfirm = {
                if (index == FileAction.REENTER_PASSWORD.ordinal)
                    showError(R.string.wrong_password)
            }
        ) { password ->
            var errorRes: Int? = null

            if (password.isNotEmpty()) {
                // The path is part of the key, so each PDF keeps its own password, e.g.
                // prefsKeyPdfPasswordForPath_/docs/a.pdf.
                prefs.putString("prefsKeyPdfPasswordForPath_$path", password.encrypt())

                // A pending conversion is marked by a prefs key for the same path.
                val converting = prefs.contains("prefsKeyPdfConversionForPath_$path")

                if (converting) {
                    startNotificationService(intentFor<PdfConvertService>("item" to path).setData(null))
                } else {
                    performingImport = true
                    showProgressDialogDefaults(formatString(R.string.trying_to_read_s, "PDF"))
                    // Until the import callback clears this listener, dismissing the progress
                    // dialog finishes the activity.
                    currentDialog?.setOnDismissListener { finish() }
                    importPdfFromPath(path) {
                        currentDialog?.setOnDismissListener(null)
                    }
                }
            } else
                errorRes = R.string.please_specify

            // Null for a non-empty password and R.string.please_specify for an empty one; this
            // value is the confirm callback's result.
            errorRes
        }?.setOnDismissListener {
            if (!performingImport)
                finish()
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdUseCreditCancelled" -> {
                // Cancel events identify the file by the hash of its path, so only the matching
                // activity closes.
                if (!itemKey.isNullOrEmpty() && event.number == itemKey!!.hashCode())
                    finish()
            }
        }
    }

    override val layoutResId = R.layout.activity_container_no_toolbar
}
