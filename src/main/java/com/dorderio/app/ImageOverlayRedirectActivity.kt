/*
 * Adds a shared image or SVG to a project in single-project mode, with video editing allowed and
 * project selection off. handleFile first asks ImageProvider.fetchImage for the image and hands
 * its URI to handleUri. When that yields null, it falls back to fileFrom with a temp file, parses
 * the source as SVG off the main thread, and opens it with openProjectForPath as an "svg" project.
 * Failure toasts appear only when dismissDialog returns true.
 */
package com.dorderio.app

import resources.getString as formatResString
import com.dorderio.app.utilities.createTempFileOrNull
import com.dorderio.app.utilities.loadSvg
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.setProgressMessageText
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import com.pixplicity.sharp.Sharp
import analytics.Analytics
import org.jetbrains.anko.uiThread

class ImageOverlayRedirectActivity : VideoProjectRedirectActivity() {

    override fun isSingleProjectMode() = true
    override fun isVideoEditingAllowed() = true

    override fun isProjectSelectionEnabled() = false

    override fun handleFile() {
        Analytics.logEvent("Add image overlay to PosterStudio project")

        ImageProvider.fetchImage(intent, this, R.string.loading) {
            if (it != null) {
                handleUri(it.uri)
            } else {
                showProgressDialogRes(R.string.loading)

                // On this dialog a dismissal calls dismissDialog; the listener's parameter is not
                // used.
                currentDialog?.setOnDismissListener { dismissListener ->
                    dismissDialog()
                }

                createTempFileOrNull()?.let { file ->
                    fileFrom(
                        intent,
                        file,
                        assumeAccessIfNoFileScheme = true,
                        progressTextFileHandler = {
                            currentDialog?.setProgressMessageText(formatResString(R.string.fetching_file_s, it))
                        },
                        onResult = { source, _ ->
                            if (source == null) {
                                // fileFrom gave no source, so the file is reported missing.
                                if (dismissDialog())
                                    showContextToastRes(
                                        this,
                                        R.string.the_selected_file_seems_to_be_missing
                                    )
                            } else {
                                // SVG parsing runs in runAsync. Both outcomes pass a callback
                                // taking the activity to uiThread instead of touching the UI from
                                // this block.
                                runAsync {
                                    // A non-null result from loadSvg is the test that the file
                                    // parses as SVG; the parsed value itself is dropped.
                                    if (Sharp.loadFile(source).loadSvg() != null) {
                                        uiThread { activity ->
                                            if (activity.isDialogShowing())
                                                activity.openProjectForPath(source.path, "svg")
                                        }
                                    } else uiThread { activity ->
                                        if (activity.dismissDialog())
                                            showContextToastRes(
                                                activity,
                                                R.string.we_could_not_process_your_request_at_this_time
                                            )
                                    }
                                }
                            }
                        }
                    )
                } ?: run {
                    // No temp file could be created, so nothing is fetched.
                    if (dismissDialog())
                        showContextToastRes(this, R.string.we_could_not_process_your_request_at_this_time)
                }
            }
        }
    }

    override val permissionRationale: Int
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images
}
