package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.fragments.FoldersViewHolder
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import extensions.setIndexArgument
import extensions.withArguments

/**
 * The pictures of a brand kit (images, logos, icons), by folder: added by picking a picture (which
 * is uploaded) and shown as thumbnails, below the kit's folders of their kind ([FoldersRow]).
 */
abstract class BrandKitPictures<T : BrandKitAsset> : BrandKitElements<T>() {

    override val hasTopRow: Boolean get() = true

    override fun getItemLayout(viewType: Int): Int = if (viewType == TOP_ROW) R.layout.item_folders else R.layout.item_element

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = if (viewType == TOP_ROW) FoldersRow(v) else PictureViewHolder(v)

    override fun startAddFlow(type: String, elementType: BrandKitAssetType) {
        if (canManage())
            pickPicture()
    }

    /** The row of the kit's folders of the kind, in the folder shown ([BrandKitFolders]), which open here when tapped */
    inner class FoldersRow(v: View) : FoldersViewHolder<T>(this@BrandKitPictures, v) {
        override val screen: Screen get() = Screen.BRAND_KIT_FOLDERS

        override fun prepareFragment(fragment: ScreenFragment): ScreenFragment =
            fragment.withArguments("argFolderId" to currentFolderId, "argBrandKitContext" to brandKitContext.ordinal).also { setIndexArgument(it, assetType.ordinal) }
    }
}
