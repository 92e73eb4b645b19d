/*
 * Handles a successful user-details response, passing the user map to callback only while the
 * activity is active and targetUserId equals userId.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import com.dorderio.core.activity.ToolbarActivity

class WithUserDetailsSuccess(
    private val activity: ToolbarActivity,
    private val targetUserId: String?,
    private val callback: (Map<*, *>) -> Unit
) : (ApiResponse, Map<*, *>?) -> Unit {
    override fun invoke(it: ApiResponse, user: Map<*, *>?) {
        if (activity.isActive() && targetUserId == userId) {
            callback(user!!)
        }
    }
}
