/*
 * Runs when a save is sent: it marks the editor as awaiting a save, records the network status
 * later compared by the save-response handler, and dismisses any save dialog. If the activity is
 * backgrounded, it also notifies the save service.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.dismissSafely
import com.dorderio.app.utilities.getNetworkStatus
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners11(private val activity: DesignEditorActivity) :
    (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, dataArray: JSONArray?, error: String?) {
        activity.isEditorAwaitingSave = true
        activity.lastAction = getNetworkStatus(activity)
        activity.dialog?.dismissSafely()
        activity.checkHistoryVersion(false)
        activity.updateLayersState()

        if (!activity.resumed)
            activity.notifyEditorSaveService()
    }
}
