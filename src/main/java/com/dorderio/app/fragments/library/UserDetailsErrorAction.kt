/*
 * Error callback that hides progress, then shows the access error always, or only while visible
 * when showErrorOnlyIfVisible is set.
 */
package com.dorderio.app.fragments.library

import api.AnyApiResponse as ApiResponse

class UserDetailsErrorAction(private val holder: BrandKitElementsWithPlaceholders.FieldsViewHolder, private val showErrorOnlyIfVisible: Boolean) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        holder.setProgressShown(false)

        if (!showErrorOnlyIfVisible || holder.placeholders.visibleToUser)
            // Passes true only for the unconditional case.
            holder.placeholders.showAccessError(!showErrorOnlyIfVisible)
    }
}
