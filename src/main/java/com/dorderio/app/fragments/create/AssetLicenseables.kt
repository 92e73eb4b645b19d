package com.dorderio.app.fragments.create

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Licenseable

/** The brand kit item as the marketplace item it was licensed as: its photo ([BrandKitAsset.toMedia]) */
fun BrandKitAsset.toLicenseable(): Licenseable = toMedia()

/** The kind of item this is, as the server names it (its [BrandKitAsset.typeName], such as "image") */
val BrandKitAsset.group: String
    get() = typeName
