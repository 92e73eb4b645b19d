/*
 * Receives a file shared to the app and routes it to a PDF conversion or import. Images are
 * fetched through ImageProvider and sent to ConvertToPdfService. Other content is resolved to a
 * File and dispatched on its extension: a PDF gets a selector between importing and each
 * PdfConvertService action, and DOC or DOCX go to ConvertToPdfService. Each conversion path ends
 * in redirectToConvert. filePath is set only when a PDF is imported, and onEventMainThread uses it
 * to close the activity when that import's credit use is cancelled.
 */
package com.dorderio.app

import analytics.Analytics
import android.view.View
import resources.getString as formatStringRes
import resources.getString as getStringRes
import common.put as setPreference
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.goWithDefaults
import com.dorderio.app.utilities.importPdf
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.pdfActions
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.createSelectorAlertBuilder
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.setProgressMessageText
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.startServiceCompat
import com.dorderio.flyers.R
import org.jetbrains.anko.intentFor

class FileConversionActivity : FileHandlerActivity() {
    /**
     * Stays empty until "import and edit" is chosen, and onEventMainThread ignores events while it
     * is empty.
     */
    var filePath = ""

    override fun handleFile() {
        Analytics.logSimpleEvent("Share to SampleApp")
        val userPrefs = prefs

        if (intent.type?.startsWith("image/") == true) {
            ImageProvider.fetchImage(intent, this, R.string.loading) {
                if (it != null) {
                    // The png flag picks the format, and only its ordinal travels to the service
                    // as "index".
                    val format = if (it.png) ConvertToPdfService.Format.PNG else ConvertToPdfService.Format.JPG
                    Analytics.logEvent("Convert $format", mapOf("via" to "action_send"))
                    // The image is handed over as the intent's data URI. The document branches
                    // below pass a path in "item" instead and clear the data.
                    startServiceCompat(intentFor<ConvertToPdfService>("index" to format.ordinal).setData(it.uri))
                    redirectToConvert()
                } else {
                    showContextToastRes(R.string.please_use_another_app_as_the_source)
                    finish()
                }
            }
        } else fileFrom(intent, onException = {
            currentDialog?.setProgressMessageText(formatStringRes(R.string.fetching_file_s, it))
        }) { file, inaccessibleExternalPath ->
            if (isDialogShowing && file != null && inaccessibleExternalPath != null)
                // Stores the external path under a key built from the local copy's path, e.g. file
                // /cache/a.pdf gives key "prefsKeyOriginalPathForPath_/cache/a.pdf". It is stored
                // only when both values exist and the dialog is still up.
                setPreference(userPrefs, "prefsKeyOriginalPathForPath_" + file.path, inaccessibleExternalPath)

            // If the dialog is no longer showing, the fetched file is discarded (deleted when it
            // sits in the temp folder) and nothing else happens.
            if (!isDialogShowing)
                file?.deleteIfInTempFolder()
            else if (file == null) {
                showContextToastRes(R.string.the_selected_file_seems_to_be_missing)
                finish()
            } else {
                // Matching ignores case, so "PDF" or "DOCX" is handled like "pdf" or "docx".
                when (file.extension.lowercase()) {
                    "pdf" -> {
                        // Set by any choice, so the dismiss listener deletes the temp file only
                        // when the selector is left without picking an option.
                        var madeSelection = false

                        createSelectorAlertBuilder(
                            this,
                            getStringRes(R.string.select_an_option),
                            listOf(getStringRes(R.string.import_and_edit)) + PdfConvertService.Action.values().map { it.label }
                        ) {
                            madeSelection = true

                            // Index 0 is the prepended import entry, and index i ≥ 1 maps to
                            // Action.values()[i - 1]; e.g. choosing index 2 runs the second
                            // action.
                            if (it == 0) {
                                filePath = file.path
                                importPdf(Project.create(filePath, file.name, filePath, inaccessibleExternalPath), "action_send", true, true)
                            } else {
                                val action = PdfConvertService.Action.values()[it - 1]
                                Analytics.logEvent("Convert PDF", mapOf("via" to "action_send", "action" to action.nameLowerCase))
                                startServiceCompat(intentFor<PdfConvertService>("index" to action.ordinal, "item" to file.path).setData(null))
                                redirectToConvert()
                            }
                        }.showDialogWithContentDescriptionsDefaults()?.apply {
                            // Runs only when showing returned a dialog, and tags its list view for
                            // tests.
                            pdfActions.actionList.set(findViewById<View>(com.facebook.R.id.select_dialog_listview))
                            setOnDismissListener {
                                if (!madeSelection)
                                    file.deleteIfInTempFolder()
                            }
                        }
                    }

                    "doc" -> {
                        Analytics.logEvent("Convert DOC", mapOf("via" to "action_send"))
                        startServiceCompat(intentFor<ConvertToPdfService>("index" to ConvertToPdfService.Format.DOC.ordinal, "item" to file.path).setData(null))
                        redirectToConvert()
                    }

                    "docx" -> {
                        Analytics.logEvent("Convert DOCX", mapOf("via" to "action_send"))
                        startServiceCompat(intentFor<ConvertToPdfService>("index" to ConvertToPdfService.Format.DOCX.ordinal, "item" to file.path).setData(null))
                        redirectToConvert()
                    }

                    else -> {
                        // Any other extension, including none, is rejected and its temp copy
                        // removed.
                        showContextToastRes(R.string.unsupported_file_format)
                        file.deleteIfInTempFolder()
                        finish()
                    }
                }
            }
        }
    }

    fun onEventMainThread(event: Event) {
        // The event's number is compared with the hash of the imported path, so only a
        // cancellation for this activity's import closes it.
        if (event.command == "cmdUseCreditCancelled" && filePath.length > 0 && event.number == filePath.hashCode())
            finish()
    }

    private fun redirectToConvert() {
        // Detaches the current dialog's dismiss listener so that finishing does not trigger it.
        currentDialog?.setOnDismissListener(null)
        finish()
        // finish() does not end this method, so the redirect still starts from this activity.
        RedirectTarget.CONVERT.goWithDefaults(this)
    }
}
