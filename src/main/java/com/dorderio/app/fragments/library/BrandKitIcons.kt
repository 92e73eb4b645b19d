package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.Screen
import common.ScreenId
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.flyers.R

/**
 * The icons of a brand kit, by folder: added by picking a picture (which is uploaded) and shown
 * as thumbnails.
 */
class BrandKitIcons : BrandKitElements<BrandKitIcon>() {
    override val screen: ScreenId? = Screen.BRAND_KIT_ICONS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.ICON

    override val mediaPickingFlows = listOf(MediaPickingFlow.LIBRARY_ICON)

    override fun getItemLayout(viewType: Int): Int = R.layout.item_element

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<BrandKitIcon> = PictureViewHolder(v)

    override fun startAddFlow(type: String, elementType: BrandKitAssetType) {
        if (canManage())
            pickPicture()
    }
}
