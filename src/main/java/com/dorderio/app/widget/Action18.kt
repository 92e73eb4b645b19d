/*
 * Shortlink sharing mirrors the project's canBeShared result; both arguments are ignored.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val SHARE_SHORTLINK: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> canBeShared() }
}
