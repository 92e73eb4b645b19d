/*
 * Receives the credit balance fetched after project creation failed and decides what to report. A
 * shortage of credits is logged and shown as a toast. A template that has already been retried
 * after a refresh gets the contact dialog. Any other template is marked as failed and the list is
 * refreshed, so that the refresh callback can reopen it. A null balance means the balance request
 * itself failed.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.network.encodeForLog
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import resources.getString
import api.AnyApiResponse as ApiResponse
import extensions.lifecycleActivity

class CreateProjectCallback(
    private val parent: CreateProjectFromTemplate,
    private val response: ApiResponse
) : (Int?) -> Unit {
    override fun invoke(newBalance: Int?) {
        templates.setLoading(View.GONE)
        // Loading is hidden first, so every path, including this early return, leaves it off.
        val newBalance2 = newBalance ?: return templates.toastCheckConnectionOrErrorDefault()
        // Example: usingCredit 3 with a balance of 2 counts as a real shortage, while a balance of
        // 3 or more falls through to the retry checks.
        if (newBalance2 < parent.usingCredit) {
            Logger.exception(Exception("Create project ${response.status} ${response.result.toString().encodeForLog()}, not enough credits"))
            templates.showFragmentToast("${getString(R.string.terrible_failure)}\n${getString(R.string.please_try_again_soon)}")
        } else if (parent.templateId == templates.failedTemplateId || parent.templateId == templates.previousFailedTemplateId) {
            // A refresh was already tried for this template, so report the failure instead
            Logger.exception(Exception("Create project ${response.status} ${response.result.toString().encodeForLog()} with $newBalance credits for template ${templates.items.getOrNull(parent.position)?.toJsonString()}"))
            templates.lifecycleActivity?.showContactErrorDialog("create_project_${response.status}_despite_enough_credits", messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
        } else {
            // If the same template fails again after the refresh, it matches failedTemplateId or
            // previousFailedTemplateId and takes the branch above, so the list is not refreshed
            // again.
            templates.failedTemplateId = parent.templateId
            templates.onRefresh()
        }
    }

    val templates = parent.templates
}
