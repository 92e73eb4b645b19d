package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.app.utilities.showContactErrorDialog
import logging.stackTraceString
import org.json.JSONObject

/**
 * What the editor does when the license of a placed item could not be obtained
 * ([com.dorderio.app.utilities.processLicensePurchase]): it tells the user, and the contact button
 * reports the failure with the editor's details ([EditorActivity.showFeedback]: the [reason], the
 * request and answer in the error's data, the stack trace). Answers null outside an editor, so the
 * caller's own dialog is shown there.
 */
object ProcessLicensePurchaseCallback : (Activity, String, Exception, JSONObject?) -> Any? {
    override fun invoke(activity: Activity, reason: String, e: Exception, joData: JSONObject?): Any? {
        val editor = activity as? EditorActivity ?: return null
        val details = (joData ?: JSONObject()).put("error", stackTraceString(e))
        editor.showContactErrorDialog(reason = reason, error = e, onContactClick = {
            editor.showFeedback("license_purchase", reason, details)
        })
        return Unit
    }
}
