/*
 * Logs the raw payload, args and callback of an editor log_info event through the app logger and
 * does nothing else.
 */
package com.dorderio.app.activity.main

import logging.Logger2 as Logger
import org.json.JSONArray
import org.json.JSONObject

object DesignEditorActivitySetUpEditorEventListeners44 : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        Logger.log("editor.get.log_info: $json, $args, $callback")
    }
}
