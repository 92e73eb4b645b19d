/*
 * Turns an editor error event into an exception built from its name and raw JSON text, reports it
 * and hides the page order progress.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import logging.Logger2 as Logger
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners8(val editor: DesignEditorActivity) : ((String, String, JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(eventName: String, jsonString: String, json: JSONObject?, args: JSONArray?, callback: String?) {
        with (editor) {
            val ex = Exception("Editor $eventName: $jsonString")
            Logger.report(ex)
            Event("cmdHidePageOrderProgress").post(0L)

            // reportError gets the same exception only when clearPrintOrder returns true.
            if (clearPrintOrder())
                reportError(ex)
        }
    }
}
