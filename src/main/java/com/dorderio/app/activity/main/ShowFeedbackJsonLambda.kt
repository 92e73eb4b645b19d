/*
 * Writes the design log JSON to a cache file, then sends the user to the feedback form. A large
 * file brings up a confirmation dialog whose buttons decide whether it is attached; a smaller file
 * is attached without asking.
 */
package com.dorderio.app.activity.main

import android.text.format.Formatter
import common.cacheDir
import resources.getString
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.core.util.alert as createAlertBuilderWithMessage
import com.dorderio.core.util.showWithContentDescriptions as show
import com.dorderio.flyers.R
import logging.logException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ShowFeedbackJsonLambda(val activity: DesignEditorActivity, val reason: String?, val joData: JSONObject?, val error: String?) : (String) -> Unit {
    override fun invoke(logJsonString: String) {

        // currentPage is one-based here, so page 3 reads pages[2]; if no such page is found, the
        // page number itself is used as the id.
        val pageId = activity.project?.pages?.getOrNull(activity.currentPage - 1)?.id ?: activity.currentPage.toLong()
        val showFeedback = ShowFeedbackFileLambda(this, pageId)

        val http = okHttpClient
        var logFile: File? = File(cacheDir, "persistSvg.html")

        try {
            FileOutputStream(logFile).use { it.apply {
                write(logJsonString.toByteArray())
                flush()
                close()
            } }
        } catch (e: IOException) {
            // A failed write is only logged, and the flow continues with whatever the file then
            // holds.
            logException(4, e)
        }

        // The human-readable size is only used in the dialog message.
        val fileSize = Formatter.formatShortFileSize(activity, logFile!!.length())

        // Converts the byte count to mebibytes: 600,000 bytes is about 0.57 and asks first, while
        // 500,000 bytes is about 0.48 and attaches without asking.
        if (logFile.length() / 1024f / 1024f > 0.5) {
            // Large design info: ask before attaching it
            activity.createAlertBuilderWithMessage(getString(R.string.would_you_like_to_attach_the_design_info_incurring_s_q, fileSize), getString(R.string.attach_design_info_q), ShowFeedbackConfirmLambda(showFeedback, logFile)).show()

        } else {
            showFeedback(logFile)
        }


    }
}
