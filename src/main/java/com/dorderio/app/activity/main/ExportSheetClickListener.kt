/*
 * Click handler for one target app in the export bottom sheet. When currentApp is null it opens
 * defaultApp's store page. Otherwise it may first warn that the page proportions do not match the
 * app's page spec. It then either resumes a pending download for this same page or starts the
 * share export service for the page as JPG. resetRef and handledRef are shared with the caller,
 * and the sheet is dismissed on every path except the mismatch warning.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.network.createIntent
import com.dorderio.app.network.putShareExtras
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showDoNotShowAgainDialog
import com.dorderio.app.utilities.showFileDownloadProgress
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.startNotificationService
import com.dorderio.flyers.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import helpers.formatNumber
import common.getBoolean
import resources.getString
import resources.getString as getStringWithArgs
import com.dorderio.app.model.PdfImportStatus
import kotlin.jvm.internal.Ref

class ExportSheetClickListener(
    private val activity: DesignEditorActivity,
    private val resetRef: Ref.BooleanRef,
    private val currentApp: App?,
    private val defaultApp: App,
    private val handledRef: Ref.BooleanRef,
    private val downloadSpec: DownloadProjectService.PageSpec?,
    private val pageIndex: Int,
    private val button: TextView,
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // resetRef is cleared on every click, before any branch, so its owner sees it false
        // whichever path runs.
        resetRef.element = false
        if (currentApp == null) {
            openAppInStore(activity, defaultApp.packageName)
        } else {
            // The proportion check runs only while handledRef is false, which lasts until Continue
            // is chosen.
            if (!handledRef.element) {
                downloadSpec?.let { spec ->
                    if (!spec.matches(activity.project!!.pages[pageIndex - 1])) {
                        activity.createAlertBuilderWithMessage(getStringWithArgs(R.string.the_design_proportions_do_not_match_s1_proportions_s2_etc, defaultApp.appName, "${formatNumber(spec.width)}×${formatNumber(spec.height)}${spec.unit}"), getString(R.string.attention)) {
                            positiveButton(R.string.action_continue) {
                                // Setting handledRef before re-clicking the button makes the
                                // second onClick skip this check and go on to export.
                                handledRef.element = true
                                button.callOnClick()
                                dialog.dismissSafely()
                            }
                            neutralButton(R.string.resize) {
                                spec.openEditor(activity, activity.project!!, pageIndex)
                                dialog.dismissSafely()
                            }
                            negativeButton(android.R.string.cancel, CancelDialogAction)
                        }.showDialogWithContentDescriptionsDefaults(neutralButtonContentDescription = resize.button.resize.key)
                        // Returning leaves the sheet open behind the warning; the warning's
                        // Continue and Resize buttons dismiss it.
                        return
                    }
                }
            }

            // A pending download is only resumed when both the project id and the page id match
            // this page.
            if (DownloadProjectService.pendingProjectId == activity.projectId && DownloadProjectService.pendingPageId == activity.project!!.pages[pageIndex - 1].id) {
                DownloadProjectService.retryUrl?.let { url ->
                    DownloadProjectService.retryUrl = null
                    val status = PdfImportStatus("cmdFileDownloaded", url, 0, 100, false, false, "${getString(R.string.processing)}\n${activity.project!!.title}")
                    Event("cmdFileDownloaded", status).post(0)
                    activity.showFileDownloadProgress(currentApp, url)
                    dialog.dismissSafely()
                    return
                }
            }

            // The help dialog is shown unless prefsKeyDoNotShowExportHelp is true, and the export
            // starts either way.
            if (!prefs.getBoolean("prefsKeyDoNotShowExportHelp"))
                activity.showDoNotShowAgainDialog("prefsKeyDoNotShowExportHelp", R.string.please_wait_for_your_design_being_prepared_for_sharing, R.string.pull_screen_down_from_the_top_to_see_the_progress, ExportHelpDialogSetup)

            // Exports only the zero-based page pageIndex - 1 as JPG, with share extras naming
            // defaultApp's package.
            activity.startNotificationService(DownloadProjectService.putShareExtras(DownloadProjectService.createIntent(activity, activity.project!!, Format.JPG, "90", false, intArrayOf(pageIndex - 1)), defaultApp.packageName, false))
        }
        dialog.dismissSafely()
    }
}
