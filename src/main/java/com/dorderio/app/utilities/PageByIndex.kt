/*
 * Returns the page object at an index, or null when there is no such entry or it is not an object.
 */
package com.dorderio.app.utilities

import org.json.JSONArray
import org.json.JSONObject

class PageByIndex(val jaPages: JSONArray) : (Int) -> JSONObject? {
    override fun invoke(index: Int): JSONObject? = jaPages.optJSONObject(index)
}
