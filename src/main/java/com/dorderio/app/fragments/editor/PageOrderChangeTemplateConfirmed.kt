/*
 * Handles confirmation of the change-template reset dialog by opening PickTemplateActivity for a
 * result with request code 9100. Both branches pass the project as JSON, the editor's current-page
 * argument, the current page index and a flow type. The flow type is CHANGE_TEMPLATE when the host
 * activity is a ContainerActivity and EDITOR_CHANGE_TEMPLATE otherwise. A branded restricted
 * template also adds the restrictions, the template JSON and the isFlagshipApp flag. In the
 * flagship app with no branded template, nothing opens and only the log line is written.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.fragments.PickTemplateFlow
import com.dorderio.app.utilities.isFlagshipApp
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.serialized as toJsonString
import extensions.args
import intents.ActivityStarter
import logging.Logger2
import extensions.lifecycleActivity

class PageOrderChangeTemplateConfirmed(private val o: PageOrderChangeTemplate) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        Logger2.d("PageOrder: Change template reset msg confirmed")
        val rt = o.order.restrictedTemplate

        // The branded case wins even in the flagship app, so the picker still opens with the
        // restriction data attached.
        if (rt != null && rt.isBranded()) {
            val order = o.order
            val params = arrayOf<Pair<String, Any?>>(
                "argProject" to order.project.toJsonString(),
                "argEditorCurrentPage" to order.args().getInt("argEditorCurrentPage"),
                "index" to order.currentPage,
                "argRestrictions" to order.restrictions.toString(),
                "argRestrictedTemplate" to order.restrictedTemplate!!.toJsonString(),
                "argShowSet" to isFlagshipApp,
                "argPickTemplateFlowType" to if (order.lifecycleActivity is ContainerActivity)
                    PickTemplateFlow.CHANGE_TEMPLATE else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
            )
            // The intent is built only while the fragment has an activity.
            order.startActivityForResult(order.lifecycleActivity?.let {
                ActivityStarter.createIntent(it, PickTemplateActivity::class.java, *params)
            }, 9100)
        } else if (!isFlagshipApp) {
            val order = o.order
            val params = arrayOf<Pair<String, Any?>>(
                "argProject" to order.project.toJsonString(),
                "argEditorCurrentPage" to order.args().getInt("argEditorCurrentPage"),
                "index" to order.currentPage,
                "argPickTemplateFlowType" to if (order.lifecycleActivity is ContainerActivity)
                    PickTemplateFlow.CHANGE_TEMPLATE else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
            )
            order.startActivityForResult(order.lifecycleActivity?.let {
                ActivityStarter.createIntent(it, PickTemplateActivity::class.java, *params)
            }, 9100)
        }
    }
}
