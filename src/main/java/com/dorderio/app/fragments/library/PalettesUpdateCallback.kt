/*
 * A non-null result copies the clone's value into the original colour and refreshes the holder.
 * Otherwise it reports a load failure and hides progress.
 */
package com.dorderio.app.fragments.library

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.BrandKitColor

class PalettesUpdateCallback(
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val brandKitColor: BrandKitColor,
    private val clone: BrandKitColor
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        if (response.result != null) {
            brandKitColor.applyValue(clone.value)
            holder.refresh()
        } else {
            holder.owner.onLoadFailed()
            holder.showProgress(false)
        }
    }
}
