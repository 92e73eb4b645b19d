/*
 * Turns a member's shared checkbox into a project permission request. On a toggle it reads the
 * member at the holder's current position and compares the checked state with whether that member
 * already has a permission for the project. It acts only when they differ, the row is a real
 * member and the activity is active. Checking posts a new shared permission without an id, and
 * unchecking deletes the existing permission by id. Replies go to the create or delete callback.
 */
package com.dorderio.app.activity.main

import android.widget.CompoundButton
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.serialized as toJsonString
import config.ConfigLoader as ApiHeaders
import org.json.JSONObject
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.TeamPermission

class TeamMemberCheckedListener(val holder: TeamActivity.ViewHolder, val project: Project) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // A null position means the row is gone, so nothing is sent.
        val position = holder.validPosition

        val clickedItem: TeamMember? = position?.let { holder.activity.items[it] }

        val existingPermission = clickedItem?.permissionFor(project)

        // The mismatch test ignores programmatic resets: re-checking after a failed delete finds
        // the permission still present, so nothing is resent.
        if (clickedItem != null && isChecked != (existingPermission != null) && clickedItem.isMember && holder.activity.isActive()) {
            if (isChecked) {
                FirestarterK(
                    holder.activity,
                    "brand/companies/%1\$s/designs/%2\$d/permissions".format(getActiveCompanyIdString(), project.id),
                    JSONObject(TeamPermission(userId = clickedItem.userId, project_permission = "shared").toJsonString()).apply { remove("id") }.toRequestBody(),
                    baseUrl = ApiHeaders.ConfigLoader.baseUrl(),
                    callback = TeamPermissionCreateCallback(this, clickedItem)
                )
            } else if (existingPermission != null) {
                FirestarterK(
                    holder.activity,
                    "brand/companies/%1\$s/designs/%2\$d/permissions/%3\$d".format(getActiveCompanyIdString(), project.id, existingPermission.id),
                    baseUrl = ApiHeaders.ConfigLoader.baseUrl(),
                    method = MethodType.DELETE,
                    callback = TeamPermissionDeleteCallback(this, existingPermission, clickedItem)
                )
            }
        }
    }
}
