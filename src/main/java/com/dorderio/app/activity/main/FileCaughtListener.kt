/*
 * Downloads the url named in a caught-file object through the activity and posts a progress or a
 * failure notification. Both use the url and the file name after its last slash, for example
 * "flyer.png" from ".../files/flyer.png".
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.utilities.downloadFile
import logging.d
import org.json.JSONArray
import org.json.JSONObject

class FileCaughtListener(private val activity: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, ret: String?) {
        // A null object is ignored. An object without a url key makes getString throw
        // JSONException.
        jo ?: return
        val url = jo.getString("url")
        val toPath = url.substringAfterLast('/')
        d { "Editor: File caught in catch file: $url" }
        if (activity.downloadFile(url, null) != null) {
            FileNotificationService.postDownloadProgress(url, toPath)
        } else {
            FileNotificationService.postDownloadFail(url, toPath, url)
        }
    }
}
