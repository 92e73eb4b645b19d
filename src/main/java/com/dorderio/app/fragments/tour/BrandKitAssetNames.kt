package com.dorderio.app.fragments.tour

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor

/** The name of the asset's type ([BrandKitAsset.type]), which [com.dorderio.app.fragments.library.BrandKitAssetType.fromId] reads */
val BrandKitAsset.typeId: String
    get() = type

/** The colour as 0xBBGGRR ([BrandKitColor.value]) */
val BrandKitColor.bgrValue: Int
    get() = value

/** What the asset holds, as the pickers are handed it: the address of its file, else its content */
val BrandKitAsset.value: String?
    get() = url ?: content()
