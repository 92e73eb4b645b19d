/*
 * Share is offered only when getBooleanOrTrue reports function_share_file on the JSON and
 * hasAnyAppUnlocked is true.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasAnyAppUnlocked
import org.json.JSONObject

val SHARE: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { json, locked -> json.getBooleanOrTrue("function_share_file") && hasAnyAppUnlocked }
}
