/*
 * Success callback that hands the loaded details to the wrapped callback and then hides progress;
 * details must be non-null here.
 */
package com.dorderio.app.fragments.library

import api.AnyApiResponse as ApiResponse

class UserDetailsLoadedAction(private val holder: BrandKitElementsWithPlaceholders.FieldsViewHolder, private val callback: (Map<String, List<String>>) -> Unit) : (ApiResponse, Map<String, List<String>>?) -> Unit {
    override fun invoke(response: ApiResponse, details: Map<String, List<String>>?) {
        callback.invoke(details!!)

        holder.setProgressShown(false)
    }
}
