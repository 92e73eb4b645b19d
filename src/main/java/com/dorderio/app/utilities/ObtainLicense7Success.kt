/*
 * Passes the obtained assets, which may be null, straight to the owner's callback for the
 * activity.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.BrandKitAsset

class ObtainLicense7Success(
    val step: ObtainLicense7Response,
    val assets: List<BrandKitAsset>?
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        step.owner.callback(activity, assets)
    }
}
