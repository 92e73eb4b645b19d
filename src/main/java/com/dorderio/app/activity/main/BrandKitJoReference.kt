/*
 * Holds the property reference BrandKitAsset::jo, usable as a getter function over assets.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitAsset

internal object BrandKitJoReference {
    val joReference = BrandKitAsset::jo
}
