/*
 * Handles the response for one restricted template. It parses the template and stores it on the
 * Templates fragment. It then swaps it into each cached list entry that has the same id and posts
 * a loaded event. If this template is the one recorded in failedTemplateId, it is selected again
 * once. A different pending failure only clears the mark and shows an error toast. A missing or
 * unparsable result shows the connection-or-error toast.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R
import com.dorderio.app.model.RestrictedTemplate
import org.json.JSONObject
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.fragments.create.RestrictedTemplateTypeToken

class FetchBrandingTemplatePagesCallback(
    private val templates: Templates
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        // A non-null result that is not a JSONObject throws here instead of yielding null.
        val restrictedTemplate: RestrictedTemplate? = (response.result as JSONObject?)?.toString()?.deserializeWithDefaults(RestrictedTemplateTypeToken())

        if (restrictedTemplate != null) {
            templates.restrictedTemplate = restrictedTemplate
            // Replace the cached copies of this template with the loaded one
            Cache.templatesByKey.forEach { (_, value) ->
                value.indexOfFirst { it is RestrictedTemplate && it.id == restrictedTemplate.id }
                    .takeIf { it > -1 }
                    ?.let {
                        // Only the first matching entry in each cached list is replaced.
                        value[it] = restrictedTemplate
                    }
            }

            Event("cmdRestrictedTemplateLoaded", restrictedTemplate).post(0L)

            templates.showLoading()

            // Moving the id from failedTemplateId to previousFailedTemplateId means a repeat
            // failure for this template is reported rather than refreshed again.
            if (templates.failedTemplateId?.let { restrictedTemplate.id == it } == true) {
                templates.failedTemplateId = null
                templates.previousFailedTemplateId = restrictedTemplate.id

                templates.selectTemplateWithDefaults(null, templates.items.indexOf(restrictedTemplate), restrictedTemplate)

                // Loading is hidden here and the method returns early, skipping the other-failure
                // branch below.
                templates.hideLoading()
                return
            }

            if (templates.failedTemplateId != null) {
                templates.failedTemplateId = null

                templates.showFragmentToastRes(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
            }
        } else {
            templates.toastCheckConnectionOrErrorDefault()
        }

        templates.hideLoading()
    }
}
