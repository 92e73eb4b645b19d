/*
 * Opens the feedback form for the editor's current project and page, with an optional log file
 * attached. The support category is UNHAPPY when the reason is "bad_pdf" and LIVE_BUG for any
 * other reason, including null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.cleanErrorString
import com.dorderio.app.utilities.showFeedbackForm
import java.io.File

class ShowFeedbackFileLambda(val feedback: ShowFeedbackJsonLambda, val pageId: Long) : (File?) -> Unit {
    override fun invoke(logFile: File?) {
        // Every key of joData is copied first, so a key named project_id, page_id, reason or error
        // in that data is overwritten by the fixed values put after it.
        showFeedbackForm(feedback.activity, if (feedback.reason == "bad_pdf") Support.UNHAPPY else Support.LIVE_BUG, true, logFile, postCall = { joParams ->
            feedback.joData?.let { data -> data.keys()?.forEach { k -> joParams.put(k, data[k]) } }
            joParams.put("project_id", feedback.activity.projectId)
            joParams.put("page_id", pageId)
            feedback.reason?.let { joParams.put("reason", it) }
            feedback.error?.let { joParams.put("error", it.cleanErrorString()) }
        })
    }
}
