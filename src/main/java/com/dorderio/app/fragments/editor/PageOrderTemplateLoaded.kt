/*
 * Handles the restricted-template response for a page-order refresh. The result JSON is parsed
 * into a RestrictedTemplate and stored on the order. On success a cmdRestrictedTemplateLoaded
 * event is posted; a null template sets the shared error flag. In both cases templateLoaded is set
 * and the completion check runs again.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.RestrictedTemplate
import api.AnyApiResponse as ApiResponse
import org.json.JSONObject

class PageOrderTemplateLoaded(private val outer: PageOrderRefreshTemplate) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        outer.apply {
            // A null result leaves restrictedTemplate null, which counts as an error below.
            order.restrictedTemplate = (response.result as JSONObject?)?.toString()
                ?.deserializeWithDefaults(object : TypeToken<RestrictedTemplate>() {})

            val restrictedTemplate = order.restrictedTemplate
            if (restrictedTemplate == null)
                error.element = true
            else
                Event("cmdRestrictedTemplateLoaded", restrictedTemplate).post3(0L)

            // Set on both paths so the completion check can still finish after a failure.
            templateLoaded.element = true
            checkCompletion.checkCompletion()
        }
    }
}
