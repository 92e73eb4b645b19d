/*
 * Reports a licensing failure by passing the exception, the reason and the optional restrictions
 * JSON to the editor's error dialog.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

object LicenseErrorHandler : (DesignEditorActivity, String, Exception, JSONObject?) -> Unit {
    override fun invoke(activity: DesignEditorActivity, reason: String, e: Exception, restrictions: JSONObject?) {
        activity.showErrorDialog(e, reason, restrictions)
    }
}
