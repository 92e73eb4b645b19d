package com.dorderio.app.activity.main

import org.json.JSONObject

/**
 * The end of a background removal the editor reports (listeners 39 to 42): whether it worked and
 * the id of the element it was for.
 */
class DesignEditorActivitySetUpEditorEventListeners38(val activity: DesignEditorActivity) {
    fun handleBackgroundRemovalResult(json: JSONObject?, success: Boolean, id: String?) =
        BackgroundRemovalListener(activity)(json, success, id)
}
