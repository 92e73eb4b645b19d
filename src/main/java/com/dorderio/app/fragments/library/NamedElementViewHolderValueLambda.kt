/*
 * Writes the captured value into an asset's name; NamedElementViewHolderLambda hands this to
 * updateItem as the change.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

class NamedElementViewHolderValueLambda(val value: String) : (BrandKitAsset) -> Unit {
    override fun invoke(item: BrandKitAsset) {
        item.name = value
    }
}
