package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.getColors
import com.dorderio.flyers.R
import resources.getString

/**
 * The brand kit's colors that belong to no palette, as one palette named "Colors" that the color
 * pickers list before the brand kit's own palettes; null while the brand kit has no such colors
 * (or they aren't loaded).
 */
val BrandKitContext.defaultPalette: BrandKitPalette?
    get() {
        val looseColors = getColors(this)?.filter { it.paletteId == 0L }
        if (looseColors.isNullOrEmpty())
            return null
        return BrandKitPalette().apply {
            name = getString(R.string.colors)
            colors = looseColors.toMutableList()
        }
    }
