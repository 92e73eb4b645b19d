package com.dorderio.app.fragments.editor

import android.content.Context
import com.dorderio.app.model.BrandKitAsset

/** The address of the asset's image as it is shown in [context] ([BrandKitAsset.getDisplayUrl]); null without a context */
fun BrandKitAsset.shortUrl(context: Context?): String? = context?.let { getDisplayUrl(it) }

/** The full address of the asset's image ([BrandKitAsset.url]); "" when it has none */
val BrandKitAsset.longUrl: String
    get() = url.orEmpty()
