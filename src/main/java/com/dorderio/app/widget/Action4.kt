/*
 * Duplicate requires a non-main app and the page.resize flag from Features.isEnabled.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isMainApp
import org.json.JSONObject
import x.Features

val DUPLICATE: Project.(JSONObject, Boolean) -> Boolean by lazy { { _, _ -> !isMainApp && Features.isEnabled("page.resize") } }
