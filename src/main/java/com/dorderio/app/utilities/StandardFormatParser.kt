/*
 * Builds a StandardFormat from one format JSON object. The keys format, width, height and unit are
 * required and throw when absent, while the other keys have fallbacks.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.util.normalized
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.app.model.StandardFormat
import resources.resourceId as getResourceId
import org.json.JSONObject

class StandardFormatParser : (JSONObject) -> StandardFormat {
    companion object {
        val instance = StandardFormatParser()
    }

    override fun invoke(joFormat: JSONObject): StandardFormat {
        val key = joFormat.getString("format")
        // The display name falls back to the normalized key, and titleRes is looked up by name, so
        // format "a4" queries the string "formatstandardtypea4".
        val name = joFormat.optString("name", key.normalized)
        return StandardFormat(
            format = key,
            title = name,
            titleRes = getResourceId("formatstandardtype$key", "string"),
            size = Size(
                joFormat.getDouble("width"),
                joFormat.getDouble("height")
            ),
            unit = joFormat.getString("unit"),
            inCustom = joFormat.optBoolean("in_custom"),
            stringId = joFormat.optStringNullWithDefaults("string_id")
        )
    }
}
