/*
 * A single shared callback that forwards a failure's reason, exception and optional JSON error
 * data to the activity's error dialog.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

internal object ShowErrorCallback : (StickerViewEditorActivity, String, Exception, JSONObject?) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity, reason: String, exception: Exception, errorJson: JSONObject?) {
        activity.showErrorDialog(t = exception, reason = reason, joData = errorJson)
    }
}
