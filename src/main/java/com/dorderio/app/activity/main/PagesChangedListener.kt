/*
 * Reacts to a page change by marking page info refreshable and renumbering pages. Unless a save is
 * already awaited, it also refetches the project and then saves; the callback arguments are
 * ignored.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class PagesChangedListener(private val editor: DesignEditorActivity) : (JSONObject, JSONArray, String) -> Unit {
    override fun invoke(pageJson: JSONObject, pages: JSONArray, resizeMode: String) {
        editor.run {
            isPageInfoRefreshable = true
            updatePageNumbers()

            if (!isEditorAwaitingSave) {
                refetchProject2 {
                    isPageInfoRefreshable = true
                    save(true)
                }
            }
        }
    }
}
