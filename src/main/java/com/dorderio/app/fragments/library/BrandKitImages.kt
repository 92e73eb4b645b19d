/*
 * Points the shared brand kit pictures screen at images, through its screen id and its asset type.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import common.ScreenId
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage

/** The images of a brand kit; see [BrandKitPictures]. */
class BrandKitImages : BrandKitPictures<BrandKitImage>() {
    override val screen: ScreenId? = Screen.BRAND_KIT_IMAGES

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.IMAGE

    /**
     * Two picking flows, one for library images and one for library backgrounds, where icons and
     * logos list one each.
     */
    override val mediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_IMAGE, MediaPickingFlow.LIBRARY_BACKGROUND)
}
