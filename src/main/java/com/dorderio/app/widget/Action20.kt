/*
 * Always returns false and is built eagerly rather than through lazy.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ALLOW_PDF_DOWNLOADS: Project.(JSONObject, Boolean) -> Boolean =
    { _, _ -> false }
