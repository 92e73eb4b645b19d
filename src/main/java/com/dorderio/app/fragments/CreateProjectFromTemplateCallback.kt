/*
 * Handles the Boolean result that follows a create-project-from-template request whose response is
 * it, after first hiding the templates loading indicator. False shows a connection-or-error toast.
 * True reports the response as a failed creation, and the subscription check picks how. Subscribed
 * users get a logged exception and a contact dialog keyed by the response status; everyone else
 * gets a toast and the upgrade flow.
 */
package com.dorderio.app.fragments

import android.view.View
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.network.encodeForLog
import com.dorderio.app.utilities.hasPremiumOrPdfOrVideo
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import logging.Logger2
import extensions.lifecycleActivity

internal class CreateProjectFromTemplateCallback(
    private val outer: CreateProjectFromTemplate,
    private val it: ApiResponse
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // Hidden before branching, so every outcome leaves the loading indicator off.
        outer.templates.setLoading(View.GONE)

        if (!ok)
            outer.templates.toastCheckConnectionOrErrorDefault()
        else if (hasPremiumOrPdfOrVideo) {
            Logger2.logException(
                Exception(
                    "Create project ${it.status} ${encodeForLog(it.body.toString())} while subscribed for template " +
                    outer.templates.items.getOrNull(outer.position)
                        ?.toJsonString()
                )
            )
            outer.templates.lifecycleActivity?.showContactErrorDialog("create_project_${it.status}_despite_subscription",
                messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
        } else {
            outer.templates.showFragmentToastRes(R.string.you_have_no_active_subscriptions)
            outer.templates.lifecycleActivity.upgradeToDefault("Pick premium template")
        }
    }
}
