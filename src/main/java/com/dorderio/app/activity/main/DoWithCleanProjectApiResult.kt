/*
 * Handles the API response to a save action. Only when dismissDialog returns true, a JSON body
 * sets the project's printable flag, re-caches the project and resumes the pending action. A
 * missing body shows a processing-error toast instead.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.addProjectToCaches
import com.dorderio.app.utilities.toastRequestProcessingError
import org.json.JSONObject
import api.AnyApiResponse as ApiResponse

internal class DoWithCleanProjectApiResult(
        private val activity: DesignEditorActivity,
        private val action: ActionOnSave) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        if (activity.dismissDialog()) {
            if (response.json != null) {
                // Requires the activity to still hold a project; a null one throws here.
                val p = activity.project!!
                // org.json's getBoolean throws if "is_printable" is absent or not a boolean.
                p.printable = (response.json as JSONObject).getBoolean("is_printable")
                addProjectToCaches(activity, p, activity.cacheData, true, false)
                activity.performActionOnSave(action, true)
            } else {
                activity.toastRequestProcessingError()
            }
        }
    }
}
