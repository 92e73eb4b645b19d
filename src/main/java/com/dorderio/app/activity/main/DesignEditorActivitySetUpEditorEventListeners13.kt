/*
 * Ignores all three callback arguments and calls the wrapped page-saved listener with false, the
 * counterpart of the handler that passes true.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.EditorLoadedListener as DesignEditorActivitySetUpEditorEventListeners9
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners13(private val onPageSaved: DesignEditorActivitySetUpEditorEventListeners9) :
    (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, dataArray: JSONArray?, error: String?) {
        onPageSaved(false)
    }
}
