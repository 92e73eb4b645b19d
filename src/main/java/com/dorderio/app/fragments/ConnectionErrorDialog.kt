/*
 * Sets up a dialog that offers to retry a project creation that failed with a connection error.
 * Retry turns loading on and calls pingExternal, then pingInternal. Only when both report
 * reachable and the fragment is still alive does it call createProjectFromTemplate again, with the
 * arguments taken from the parent. Every other outcome hides loading and shows a toast or the
 * contact dialog. Cancel does nothing.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.utilities.pingExternal
import com.dorderio.app.utilities.pingInternal
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R
import dialog.DialogBuilder
import extensions.isFragmentAlive as isActive
import resources.getString
import extensions.lifecycleActivity

class ConnectionErrorDialog(
    private val parent: CreateProjectFromTemplate,
    private val reason: String
) : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) {
        builder.apply {
            positiveButton(R.string.retry) {
                templates.setLoading(View.VISIBLE)
                
                templates.lifecycleActivity?.let { activity ->
                    pingExternal(activity) { externalReachable ->
                        if (externalReachable) {
                            // The activity is looked up again because the fragment may have been
                            // detached while the first ping ran.
                            templates.lifecycleActivity?.let { activity ->
                                pingInternal(activity) { internalReachable ->
                                    templates.hasConnectionError = true
                                    
                                    // hasConnectionError has already been set to true at this
                                    // point, whatever the internal ping returned.
                                    if (!internalReachable) {
                                        templates.setLoading(View.GONE)
                                        templates.lifecycleActivity?.showSuggestContactDialog(reason, getString(R.string.please_check_your_connection))
                                    } else {
                                        // The fragment may have gone while the pings ran; in that
                                        // case only the loading state is reset.
                                        if (isActive(templates))
                                            templates.createProjectFromTemplate(position, templateId, formatId, premium, usingCredit, joParams, action)
                                        else
                                            templates.setLoading(View.GONE)
                                    }
                                }
                            }
                        } else {
                            templates.setLoading(View.GONE)
                            templates.showFragmentToastRes(R.string.please_check_your_connection)
                        }
                    }
                }
            }

            negativeButton(android.R.string.cancel) {}
        }

        // This runs when the builder is configured, before any button is pressed, so loading is
        // hidden while the dialog is shown and the retry handler turns it on again.
        templates.setLoading(View.GONE)
    }

    /**
     * These values are read from parent once, when this object is constructed, so later
     * reassignments of the parent's properties are not seen by a retry.
     */
    val templates = parent.templates
    val position = parent.position
    val templateId = parent.templateId
    val formatId = parent.formatId
    val premium = parent.premium
    val usingCredit = parent.usingCredit
    val joParams = parent.joParams
    val action = parent.action
}
