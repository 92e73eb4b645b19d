/*
 * Version history visibility depends only on the page.history feature flag.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject
import x.Features

val VERSIONS: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> Features.isEnabled("page.history") }
}
