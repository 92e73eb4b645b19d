package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.Screen
import common.ScreenId
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.flyers.R

/**
 * The logos of a brand kit, by folder: added by picking a picture (which is uploaded) and shown
 * as thumbnails.
 */
class BrandKitLogos : BrandKitElements<BrandKitLogo>() {
    override val screen: ScreenId? = Screen.BRAND_KIT_LOGOS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.LOGO

    override val mediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO)

    override fun getItemLayout(viewType: Int): Int = R.layout.item_element

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<BrandKitLogo> = PictureViewHolder(v)

    override fun startAddFlow(type: String, elementType: BrandKitAssetType) {
        if (canManage())
            pickPicture()
    }
}
