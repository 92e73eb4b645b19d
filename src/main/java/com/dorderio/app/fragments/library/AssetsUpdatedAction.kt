/*
 * Reacts to a loaded asset map: a non-null map waits for user details and passes both to
 * FieldsUpdatedAction, while null ends the progress state.
 */
package com.dorderio.app.fragments.library

class AssetsUpdatedAction(val holder: BrandKitElementsWithPlaceholders.FieldsViewHolder) : (Map<String, List<String>>?) -> Unit {
    override fun invoke(assets: Map<String, List<String>>?) {
        if (assets != null)
            holder.withDetails(wait = true, callback = FieldsUpdatedAction(this, assets))
        else {
            holder.setProgressShown(false)

            val placeholders = holder.placeholders
            if (placeholders.visibleToUser)
                placeholders.reload()
        }
    }
}
