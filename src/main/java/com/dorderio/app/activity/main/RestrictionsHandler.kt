/*
 * Stores the received restrictions JSON on the editor and logs it, then refreshes the toolbar
 * buttons and loads the design with a null argument.
 */
package com.dorderio.app.activity.main

import logging.logVerbose as logV
import org.json.JSONObject

class RestrictionsHandler(private val activity: DesignEditorActivity) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        activity.restrictions = json

        logV("restrictions: $json")
        activity.updateToolbarButtons()
        activity.loadDesign(null)
    }
}
