/*
 * Finishes a template auto-creation. If the project is missing from the design store, it takes the
 * plain flow: it opens the editor, posts the drawer item and sends a success event. A stored
 * project is cached and, if it has a template, gets its template permissions fetched. It is then
 * passed to the editor as its template.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.DesignRedirect as RedirectTarget
import android.content.Context
import config.ConfigLoader as Defaults
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.Event
import com.dorderio.app.model.cacheProject
import de.greenrobot.event.EventBus
import org.json.JSONObject
import com.dorderio.app.utilities.activeCompanyIdString as companyId

private suspend fun Context.templateAutomationHandleAutoCreationStatus(projectId: String, projectsDrawerItem: DrawerItem) {
    val repository = Dorderio.designRepository
    val project = repository.store.getProject(projectId)

    // The early return skips the caching and the permissions request.
    if (project == null) {
        RedirectTarget.OPEN_EDITOR.redirect(this, projectId, source = "auto_create")
        EventBus.getDefault().post(projectsDrawerItem)

        Event(
            "cmdAutomationSuccess",
            data = projectId,
            type = AutomationType.TEMPLATE
        ).send()

        return
    }

    // The project is cached under its own id before the redirect opens it.
    cacheProject(project, project.id)
    val templateId = project.templateId

    // Load the template's permissions before opening the editor
    if (project.hasTemplate) {
        // The active company id fills the first placeholder and the template id fills the second.
        val response = Dorderio.repository.request(
            "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId(), templateId),
            baseUrl = Defaults.baseUrl()
        )

        (response.result as JSONObject?)?.let { json ->
            Event(
                "cmdRestrictionsLoaded",
                tag = json,
                id = project.templateId
            ).send()
        }
    }

    RedirectTarget.OPEN_EDITOR.redirect(this, projectId, source = "auto_create",
        template = project
    )
    EventBus.getDefault().post(projectsDrawerItem)
    Event(
        "cmdAutomationSuccess",
        data = projectId,
        type = AutomationType.TEMPLATE
    ).send()
}
