/*
 * Page links follow only the function_share_file flag, unlike SHARE, which also requires
 * hasAnyAppUnlocked.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

val PAGE_LINKS: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { json, _ -> json.getBooleanOrTrue("function_share_file") }
}
