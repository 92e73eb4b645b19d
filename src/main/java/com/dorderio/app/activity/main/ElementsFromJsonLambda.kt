/*
 * Builds an EditorElement from each JSON object, using the activity's restrictions, the activity
 * and the fixed track flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.json.JSONObject

internal class ElementsFromJsonLambda(
    private val activity: DesignEditorActivity,
    private val track: Boolean
) : (JSONObject) -> EditorElement {
    override fun invoke(it: JSONObject) = EditorElement(it, activity.restrictions, activity, track)
}
