package com.dorderio.app.fragments.editor

import com.dorderio.app.model.BrandKitColor

/** The colour as "#RRGGBB" ([BrandKitColor.hexCode]) */
val BrandKitColor.hex: String
    get() = hexCode
