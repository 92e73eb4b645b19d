package fonts

import com.dorderio.app.model.FontFamily
import com.dorderio.app.utilities.Fonts

/**
 * The fonts new texts start with.
 */
object FontLibrary {
    /** The families new texts use, the first of them by default. */
    private val DEFAULT_FAMILY_NAMES = listOf("Nunito")

    /** The variants of a default family when the font catalog isn't loaded yet. */
    private val DEFAULT_VARIANTS = listOf("regular", "italic", "700", "700italic")

    /**
     * The default families, with the font files of the catalog (see [Fonts.fontFamilies]) once it
     * is loaded; before that with their usual variants, whose files are found by name when a
     * typeface is loaded.
     */
    val defaultFamilies: List<DefaultFamily>
        get() = DEFAULT_FAMILY_NAMES.map { name ->
            val stock = (Fonts.fontFamilies + Fonts.googleFonts).firstOrNull { it.familyName == name }
            DefaultFamily(name, stock?.styles ?: DEFAULT_VARIANTS.associateWith { "" })
        }

    /** A default family: its styles are the variants with their font files. */
    class DefaultFamily(name: String, styles: Map<String, String>) : FontFamily(name) {
        init {
            this.styles = styles
        }

        /** The variant of [weight] that is italic or not as [italic] asks, or null when the family hasn't it. */
        fun variant(weight: Int, italic: Boolean): String? = findStyleByWeight(weight, italic)
    }
}
