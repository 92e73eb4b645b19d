/*
 * Replace is offered for any project whose isPdf is false.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val REPLACE: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> !isPdf }
}
