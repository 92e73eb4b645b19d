package com.dorderio.app.model

/** The item as a photo for the pickers and the editor; see [BrandKitAsset.toMedia]. */
fun BrandKitAsset.media(): Media = toMedia()
