package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.flyers.R

/**
 * The pictures of a brand kit (images, logos, icons), by folder: added by picking a picture (which
 * is uploaded) and shown as thumbnails.
 */
abstract class BrandKitPictures<T : BrandKitAsset> : BrandKitElements<T>() {

    override fun getItemLayout(viewType: Int): Int = R.layout.item_element

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<T> = PictureViewHolder(v)

    override fun startAddFlow(type: String, elementType: BrandKitAssetType) {
        if (canManage())
            pickPicture()
    }
}
