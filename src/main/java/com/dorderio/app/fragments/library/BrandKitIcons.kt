/*
 * Points the shared brand kit pictures screen at icons, through its screen id and its asset type.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import common.ScreenId
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitIcon

/** The icons of a brand kit; see [BrandKitPictures]. */
class BrandKitIcons : BrandKitPictures<BrandKitIcon>() {
    override val screen: ScreenId? = Screen.BRAND_KIT_ICONS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.ICON

    /**
     * Only the library icon flow is listed, where images list two flows.
     */
    override val mediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_ICON)
}
