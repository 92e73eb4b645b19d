/*
 * Writes a "reason" field into the given JSON, chosen from the handler's event name; any other
 * name becomes "android_error".
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class FileEventReason(private val handler: FileEventHandler) : (JSONObject) -> Unit {
    override fun invoke(specificData: JSONObject) {
        specificData.put("reason", when (handler.event.name) {
            "cmdFileDownloadFail" -> "download_timeout"
            "cmdVideoAssemblyFail" -> "video_error"
            else -> "android_error"
        })
    }
}
