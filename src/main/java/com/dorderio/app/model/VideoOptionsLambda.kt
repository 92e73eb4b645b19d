/*
 * Builds an EditorElement.Source from a JSON object's "source" and "thumb_src" strings.
 */
package com.dorderio.app.model

import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import org.json.JSONObject

object VideoOptionsLambda : (JSONObject) -> EditorElement.Source? {
    /**
     * Gives null when either lookup gives null, so a Source always has both values.
     */
    override fun invoke(jo: JSONObject) =
        jo.optStringNullWithDefaults("source")?.let { source ->
            jo.optStringNullWithDefaults("thumb_src")?.let { thumbSrc ->
                EditorElement.Source(source, thumbSrc)
            }
        }
}
