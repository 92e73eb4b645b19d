/*
 * Handles a PDF handed to the app by another app's intent. The incoming content is first copied to
 * a local file while a progress dialog shows, and then it takes one of three routes. For a
 * signed-in user opening an outside file, an already imported project with the same file name
 * opens straight in ViewerActivity. Otherwise the file goes to openPdfFile in the PDF app, or is
 * imported as a new project outside it. The progress dialog is shared state: whether it still
 * shows decides if work goes on, and its dismiss listener is set or cleared on each route.
 */
package com.dorderio.app

import analytics.Analytics
import resources.getString as getFormattedString
import resources.getString as getResourceString
import common.getString
import common.put as setString
import common.cacheDir as tempFolder
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.fetchProject as fetchProjectWithId
import com.dorderio.app.utilities.findImportedPdf
import com.dorderio.app.utilities.importPdfWithDefaults
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.setProgressMessageText
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import intents.ActivityStarter
import java.io.File

class PdfRedirectActivity : FileHandlerActivity() {

    /**
     * Sign-in is required everywhere except in the PDF app build, which matches the later isPdfApp
     * checks that let signed-out users continue only there.
     */
    override fun requiresSignIn() = !isPdfApp()
    override val layoutResId get() = R.layout.activity_container_no_toolbar

    override fun handleFile() {
        Analytics.logEvent("Open PDF in PosterCraft")

        val userPrefs = prefs

        // Content arriving through a URI is copied under a subfolder of the cache directory, and
        // each progress update rewrites the dialog message with the formatted fetching text.
        fileFrom(intent, File(tempFolder, "temp_content_uri_folder"), anyExternal = true, progress = {
            currentDialog?.setProgressMessageText(getFormattedString(R.string.fetching_file_s, it))
        }) { localFile, inaccessibleExternalPath ->
            if (isDialogShowing()) {
                // A null file means the content could not be read, so the user gets a toast and
                // the activity closes.
                if (localFile == null) {
                    showContextToastRes(R.string.unable_to_read_selected_pdf)
                    finish()
                } else {
                    // Stores the outside path in preferences under a key that embeds the full
                    // local path, so the copy can later be mapped back to where it came from.
                    userPrefs.setString("prefsKeyOriginalPathForPath_${localFile.path}", inaccessibleExternalPath)

                    // From here on, dismissing the dialog hands the local file to
                    // FileDismissListener. Routes that leave another way clear this listener again
                    // before acting.
                    currentDialog?.setOnDismissListener(FileDismissListener(this, localFile))

                    // Only a URI served by the app's own file provider counts as an internal file.
                    // Any other authority, or a missing intent or data, counts as external.
                    val isFromThisApp = intent?.data?.authority == "$packageName.fileprovider"

                    // Own files and signed-out users skip the imported-project lookup. Outside the
                    // PDF app this branch closes the activity.
                    if (isFromThisApp || !isLoggedIn()) {
                        if (isPdfApp()) {
                            currentDialog?.setProgressMessageText(getResourceString(R.string.loading))
                            openPdfFile(this, localFile, isFromThisApp, inaccessibleExternalPath)
                        } else
                            finish()
                    } else {
                        // Looks up an existing imported project by file name alone, so two
                        // different PDFs that share a name resolve to the same project.
                        findImportedPdf(localFile.name) { project ->
                            if (project != null) {
                                Analytics.logEvent("PDF viewer shortcut")

                                // The found project is fetched again by its encoded id, and it is
                                // the fetched copy, not the lookup result, that is serialised into
                                // the viewer's argProject extra.
                                fetchProjectWithId(project.encodedId) {
                                    if (it != null) {
                                        showContextToast(getFormattedString(R.string.opening_pdf_project_named_s, project.title))
                                        ActivityStarter.start(this, ViewerActivity::class.java, arrayOf("argProject" to it.toJsonString()))
                                    } else
                                        toastRequestProcessingError()

                                    // Cleared before finishing, whether or not the fetch
                                    // succeeded, so that closing here does not also run the file
                                    // listener.
                                    currentDialog?.setOnDismissListener(null)
                                    finish()
                                }
                            } else {
                                if (isPdfApp())
                                    openPdfFile(this, localFile, isFromThisApp, inaccessibleExternalPath)
                                else {
                                    // Drops the file listener before the import, so a later
                                    // dismissal does not also trigger FileDismissListener on this
                                    // file.
                                    currentDialog?.setOnDismissListener(null)
                                    importPdfWithDefaults(
                                        Project.create(
                                            localFile.path,
                                            localFile.name,
                                            localFile.path,
                                            inaccessibleExternalPath
                                        ), "action_view"
                                    )
                                }
                            }
                        }
                    }
                }
            } else if (localFile != null)
                // The dialog has already gone, so the copy is deleted if it lives in the temp
                // folder, and nothing else happens.
                localFile.deleteIfInTempFolder()
        }
    }

    override val permissionRationale
        get() =
            R.string.s_needs_access_to_your_external_storage_for_you_to_import_a_pdf

    companion object {
        const val NO_ACTION = 0

        /**
         * Builds a Project for the copied file, preferring a URL stored earlier under this local
         * path's key. An empty stored value falls back to the file's own path and name, and the
         * outside path is kept in both cases.
         */
        @JvmStatic
        fun openPdfFile(activity: PdfRedirectActivity, localFile: File, isFromThisApp: Boolean, inaccessibleExternalPath: String?) {
            Analytics.logEvent("PDF viewer shortcut")

            val p = prefs
            val originalUrl = p.getString("prefsKeyUrlForPath_${localFile.path}")
            val project = if (originalUrl.isNotEmpty())
                Project.fromUrl(originalUrl, originalPath = inaccessibleExternalPath)
            else
                Project.create(localFile.path, localFile.name, localFile.path, inaccessibleExternalPath)

            if (localFile.exists() && localFile.path.isNotEmpty()) {
                Logger.logPdfOpenFailure(activity, localFile, project.password)
                activity.showContextToastRes(R.string.unable_to_read_selected_pdf)
            } else
                activity.showContextToastRes(R.string.unable_to_read_selected_pdf)

            activity.dismissDialog()
        }
    }
}
