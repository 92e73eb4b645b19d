/*
 * Page notes need a non-raw PDF created by the current user.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val PAGE_NOTES: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> isNotRawPdf && isCreatedByCurrentUser }
}
