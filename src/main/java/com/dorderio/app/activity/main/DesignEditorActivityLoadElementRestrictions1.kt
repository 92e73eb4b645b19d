package com.dorderio.app.activity.main

import com.dorderio.app.utilities.forEachJsonObject
import org.json.JSONArray

/**
 * Reads the per-element restrictions of the design's template (`elements` of its permissions),
 * each handled by [DesignEditorActivityLoadElementRestrictions1Lambda1].
 */
class DesignEditorActivityLoadElementRestrictions1(val activity: DesignEditorActivity) : (JSONArray) -> Unit {
    override fun invoke(elementRestrictions: JSONArray) {
        elementRestrictions.forEachJsonObject(DesignEditorActivityLoadElementRestrictions1Lambda1(this))
    }
}
