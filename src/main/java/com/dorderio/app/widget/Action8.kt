/*
 * Buy is never offered; the predicate ignores its arguments and returns false.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val BUY: Project.(JSONObject, Boolean) -> Boolean by lazy { { _, _ -> false } }
