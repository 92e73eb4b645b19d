/*
 * Ignores all three callback arguments and calls the wrapped page-saved listener with true, so any
 * response counts as a saved page.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.EditorLoadedListener as DesignEditorActivitySetUpEditorEventListeners9
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners12(private val onPageSaved: DesignEditorActivitySetUpEditorEventListeners9) :
    (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, dataArray: JSONArray?, error: String?) {
        onPageSaved(true)
    }
}
