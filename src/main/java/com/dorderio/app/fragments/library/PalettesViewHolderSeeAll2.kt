/*
 * Ends an add flow by hiding placeholders, then turns on edit mode for a new item or calls
 * setLoading otherwise.
 */
package com.dorderio.app.fragments.library

class PalettesViewHolderSeeAll2(
    val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder
) : (Boolean) -> Unit {
    override fun invoke(isNewItem: Boolean) {
        holder.setPlaceholdersVisible(false)

        if (isNewItem) {
            holder.setEditMode(true)
        } else {
            holder.fragment.setLoading()
        }
    }
}
