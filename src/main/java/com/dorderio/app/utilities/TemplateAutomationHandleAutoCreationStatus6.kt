/*
 * Finishes a template auto-creation in three steps: it opens the new project in the editor, posts
 * the projects drawer item on the EventBus, then reports success.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.DesignRedirect as RedirectTarget
import android.content.Context
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event
import de.greenrobot.event.EventBus

private fun Context.templateAutomationHandleAutoCreationStatus(projectId: String, projectsDrawerItem: DrawerItem) {
    RedirectTarget.OPEN_EDITOR.redirect(this, projectId, source = "auto_create")
    EventBus.getDefault().post(projectsDrawerItem)

    // The success event carries the project id and marks the automation type as template.
    Event(
        "cmdAutomationSuccess",
        data = projectId,
        type = AutomationType.TEMPLATE
    ).send()
}
