package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.Screen
import common.ScreenId
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage
import com.dorderio.flyers.R

/**
 * The images of a brand kit, by folder: added by picking a picture (which is uploaded) and shown
 * as thumbnails.
 */
class BrandKitImages : BrandKitElements<BrandKitImage>() {
    override val screen: ScreenId? = Screen.BRAND_KIT_IMAGES

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.IMAGE

    override val mediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_IMAGE, MediaPickingFlow.LIBRARY_BACKGROUND)

    override fun getItemLayout(viewType: Int): Int = R.layout.item_element

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<BrandKitImage> = PictureViewHolder(v)

    override fun startAddFlow(type: String, elementType: BrandKitAssetType) {
        if (canManage())
            pickPicture()
    }
}
