/*
 * Saving drafts is never offered; the predicate returns false for any project.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val SAVE_DRAFT: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> false }
}
