/*
 * Handles one restriction entry. Only an entry whose element_id equals the lowercase background
 * type name is parsed and stored in the activity's restrictions under that id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.core.util.nameLowerCase
import logging.Logger2
import org.json.JSONObject

class DesignEditorActivityLoadElementRestrictions1Lambda1(
    val parent: DesignEditorActivityLoadElementRestrictions1
) : (JSONObject) -> Unit {

    override fun invoke(joRestrictions: JSONObject) {
        val elementId = joRestrictions.optString("element_id")
        if (elementId == nameLowerCase(ElementType.background)) {
            // A missing restrictions field parses as an empty object. Malformed JSON throws and is
            // logged, and nothing is stored.
            try {
                parent.activity.restrictions.put(elementId, JSONObject(joRestrictions.optString("restrictions", "{}")))
            } catch (e: Throwable) {
                Logger2.log(6, e)
            }
        }
    }
}
