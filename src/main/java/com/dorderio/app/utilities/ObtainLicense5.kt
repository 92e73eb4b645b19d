/*
 * Turns licensed brand-kit assets into Media for the callback. Null or empty input yields null.
 * Otherwise the assets are first passed to handleLicensedAssets, narrowed to expectingType when
 * one is given, mapped to Media and stamped with the source media's willReplaceSvgId.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Media
import com.dorderio.app.model.media as toPhoto
import com.dorderio.app.utilities.handleLicensedAssets as onBrandKitAdded

class ObtainLicense5(
    val expectingType: BrandKitAssetType?,
    val media: Media,
    val callback: (Activity, List<Media>?) -> Unit
) : (Activity, List<BrandKitAsset>?) -> Unit {

    override fun invoke(activity: Activity, brandKitAssets: List<BrandKitAsset>?) {
        if (brandKitAssets.isNullOrEmpty())
            callback(activity, null)
        else {
            activity.onBrandKitAdded(brandKitAssets)

            // The types are compared by parsing each asset's raw type with
            // BrandKitAssetType.fromValue; a null expectingType keeps every asset.
            val expected = if (expectingType != null)
                brandKitAssets.filter { BrandKitAssetType.fromValue(it.type) == expectingType }
            else
                brandKitAssets

            // The also block mutates the mapped objects in place and returns the same list.
            val expectedAsMedia = expected.map { it.toPhoto() }.also {
                it.forEach {
                    it.willReplaceSvgId = media.willReplaceSvgId
                }
            }

            // Fall back to all licensed assets when none has the expected type
            callback(
                activity,
                expectedAsMedia.ifEmpty {
                    brandKitAssets.map { it.toPhoto() }
                }
            )
        }
    }
}
