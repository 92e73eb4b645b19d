/*
 * Handles a failed user-details request, ignoring it unless the activity is active and
 * targetUserId still matches userId.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import com.dorderio.core.activity.ToolbarActivity

class WithUserDetailsFailure(
    private val activity: ToolbarActivity,
    private val targetUserId: String?,
    private val onFailure: ((Any?) -> Unit)?
) : (ApiResponse) -> Unit {
    override fun invoke(it: ApiResponse) {
        if (activity.isActive() && targetUserId == userId) {
            // The toast appears only when onFailure is null, because a non-null invoke returns
            // Unit and the elvis branch is skipped.
            onFailure?.invoke(it.error) ?: activity.toastRequestProcessingError()
        }
    }
}
