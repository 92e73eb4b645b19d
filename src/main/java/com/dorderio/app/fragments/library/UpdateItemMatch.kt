/*
 * Predicate matching any asset whose id equals the captured update's id.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

class UpdateItemMatch(val thisUpdate: BrandKitAsset) : (BrandKitAsset) -> Boolean {
    override fun invoke(_item: BrandKitAsset) = _item.id == thisUpdate.id
}
