/*
 * Always returns true, ignoring both the JSON argument and the locked flag.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val BUY_OR_CREATE: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> true }
}
