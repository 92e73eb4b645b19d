package com.dorderio.app.activity.main

import androidx.palette.graphics.Palette

/**
 * Leaves out of the extracted palette the editor's background colour and the colours the design
 * already uses ([ColorPaletteLambda.colors]), so that only new colours are offered.
 */
internal class PaletteFilter(private val outer: ColorPaletteLambda) : Palette.Filter {
    override fun isAllowed(rgb: Int, hsl: FloatArray): Boolean =
        rgb != outer.editorBackgroundColor && rgb !in outer.colors
}
