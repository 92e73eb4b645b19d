/*
 * Sets the given asset's name to the newName captured at construction.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

class EditNameLambda(val newName: String) : (BrandKitAsset) -> Unit {
    override fun invoke(_item: BrandKitAsset) {
        _item.name = newName
    }
}
