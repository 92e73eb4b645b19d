/*
 * Opens a shared GIF in single-project mode with project selection on. handleFile gives the intent
 * and a temp file to fileFrom, checks with fetch that the source loads, and then passes the source
 * URI and target to handleUri. Each failure shows a toast only when dismissDialog returns true, so
 * a dialog that was already closed stays silent.
 */
package com.dorderio.app

import resources.getString as formatResString
import com.dorderio.app.utilities.createTempFileOrNull
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.setProgressMessageText
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import analytics.Analytics
import androidx.core.net.toUri

class GifSegmentRedirectActivity : VideoProjectRedirectActivity() {

    override fun isSingleProjectMode() = true
    /**
     * Fixed at true, so isProjectSelectionEnabled always reports true for this activity.
     */
    private val trimEnabled = true

    override fun isProjectSelectionEnabled() = trimEnabled

    override fun handleFile() {
        Analytics.logEvent("Open GIF segment in PosterStudio")

        showProgressDialogRes(R.string.loading)

        createTempFileOrNull()?.let { file ->
            fileFrom(
                intent,
                file,
                assumeAccessIfNoFileScheme = true,
                progressTextFileHandler = {
                    currentDialog?.setProgressMessageText(formatResString(R.string.fetching_file_s, it))
                },
                onResult = { source, target ->
                    if (source == null) {
                        if (dismissDialog())
                            showContextToastRes(this, R.string.the_selected_file_seems_to_be_missing)
                    } else {
                        // Continues only while the loading dialog is still showing, so a dismissed
                        // request does no further work.
                        if (isDialogShowing()) {
                            fetch(source.loadFile(), this@GifSegmentRedirectActivity) {
                                if (it != null) {
                                    // The loaded value only proves that the file can be read; it
                                    // is recycled before the URI is handed on.
                                    it.recycle()
                                    handleUri(source.toUri(), target)
                                } else if (dismissDialog()) {
                                    showContextToastRes(this, R.string.we_could_not_process_your_request_at_this_time)
                                }
                            }
                        }
                    }
                }
            )
        } ?: run {
            if (dismissDialog())
                showContextToastRes(this, R.string.we_could_not_process_your_request_at_this_time)
        }
    }

    override val permissionRationale: Int
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos
}
