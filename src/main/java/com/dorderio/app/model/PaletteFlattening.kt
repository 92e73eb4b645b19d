package com.dorderio.app.model

/** The rows of these palettes, each palette's SECTION row followed by its colors; see [flattenPalettes]. */
fun List<BrandKitPalette>.flattenPalettes(includeEmpty: Boolean): List<BrandKitColor> =
    flattenPalettes(this, includeEmpty)
