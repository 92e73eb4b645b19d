/*
 * Points the shared brand kit pictures screen at logos, through its screen id and its asset type.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import common.ScreenId
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitLogo

/** The logos of a brand kit; see [BrandKitPictures]. */
class BrandKitLogos : BrandKitPictures<BrandKitLogo>() {
    override val screen: ScreenId? = Screen.BRAND_KIT_LOGOS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.LOGO

    /**
     * Only the library logo flow is listed, where images list two flows.
     */
    override val mediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO)
}
