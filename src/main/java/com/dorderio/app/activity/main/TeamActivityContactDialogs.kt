package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.showSuggestContactDialog
import org.json.JSONObject

/**
 * [Activity.showSuggestContactDialog] as the team screen calls it, when a team request failed:
 * contacting support opens [extraParams] (a feedback form of the caller's) when given, else the
 * feedback form with the ticket's details added by [errorCallback].
 */
fun TeamActivity.showSuggestContactDialog(extraParams: (() -> Unit)? = null, errorCallback: ((JSONObject) -> Unit)? = null) =
    (this as Activity).showSuggestContactDialog(
        onContactClick = extraParams ?: {
            showFeedbackFormAppendingData(append = { joData ->
                joData.put("reason", "android_error")
                errorCallback?.invoke(joData)
            })
        }
    )
