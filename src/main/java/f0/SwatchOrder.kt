package f0

import androidx.palette.graphics.Palette

/** Orders a palette's swatches from the least to the most saturated (the HSL saturation) */
class FormatFieldsHost<T : Palette.Swatch> : Comparator<T> {
    override fun compare(a: T, b: T): Int = a.hsl[1].compareTo(b.hsl[1])
}
