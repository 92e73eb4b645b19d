/*
 * Applies a name edit from a named holder. Unchanged names are ignored. Sections leave edit focus,
 * refresh the list and go through renameSection. Other assets are renamed through updateItem.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

class NamedElementViewHolderLambda(val holder: BrandKitElements<*>.NamedElementViewHolder): (BrandKitAsset, String) -> Unit {
    override fun invoke(item: BrandKitAsset, value: String) {
        when {
            // An empty value is skipped when the holder is not editable or the item has no name
            // yet.
            value == item.name -> {}
            (value.isEmpty() && (!holder.editable || item.name.isNullOrEmpty())) -> {}
            item.type == "SECTION" -> {
                with(holder) {
                    setEditFocus(false)
                    elements.refreshList()
                    elements.renameSection(item, this, value)
                }
            }
            else -> {
                with(holder) {
                    elements.updateItem(item, this, NamedElementViewHolderValueLambda(value))
                }
            }
        }
    }
}
