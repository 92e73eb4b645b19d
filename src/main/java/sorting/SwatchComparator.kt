package sorting

import androidx.palette.graphics.Palette

/**
 * The order of the colours taken from an image: the colour covering most of the image (the
 * swatch with the largest population) first.
 */
class SwatchComparator : Comparator<Palette.Swatch> {
    override fun compare(a: Palette.Swatch, b: Palette.Swatch): Int = b.population.compareTo(a.population)
}
