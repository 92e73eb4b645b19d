package com.dorderio.app.utilities

// The names of font styles. A style is a weight (100 to 900) and whether it is italic, and it
// goes by three names: the variant of the font catalogue and of brand kit fonts ("regular",
// "italic", "700", "700italic"), the style as one word ("Regular", "Italic", "Bold",
// "BoldItalic") and the style as shown ("Regular", "Italic", "Bold", "Bold Italic"). The
// functions below read any of them, also out of a font's file name or address
// (".../OpenSans-BoldItalic.ttf", ".../700italic.ttf").

/** The name of each weight. */
private val WEIGHT_NAMES = mapOf(
    100 to "Thin", 200 to "ExtraLight", 300 to "Light", 400 to "Regular", 500 to "Medium",
    600 to "SemiBold", 700 to "Bold", 800 to "ExtraBold", 900 to "Black"
)

/** The weight of each name a font file may give its style, in lower case without spaces. */
private val WEIGHTS = mapOf(
    "thin" to 100, "hairline" to 100, "extralight" to 200, "ultralight" to 200, "light" to 300,
    "regular" to 400, "normal" to 400, "book" to 400, "roman" to 400, "plain" to 400, "" to 400,
    "medium" to 500, "semibold" to 600, "demibold" to 600, "bold" to 700, "extrabold" to 800,
    "ultrabold" to 800, "extra" to 800, "black" to 900, "heavy" to 900, "ultra" to 900, "ultrablack" to 900
)

/** The font file extensions that are left out of a file name before it is read. */
private val FONT_EXTENSIONS = setOf("ttf", "otf", "woff", "woff2")

/** [name] without a path and without a font file extension. */
private fun fileBaseName(name: String): String {
    val fileName = name.substringAfterLast('/').substringBefore('?')
    return if (fileName.substringAfterLast('.', "").lowercase() in FONT_EXTENSIONS) fileName.substringBeforeLast('.') else fileName
}

/** The weight and italic flag named by [style], or null when it names no style. */
private fun readStyle(style: String): Pair<Int, Boolean>? {
    val compact = style.lowercase().filter { it.isLetterOrDigit() }
    val italic = compact.contains("italic") || compact.contains("oblique")
    val weightName = compact.replace("italic", "").replace("oblique", "")
    val weight = weightName.toIntOrNull()?.takeIf { it in 1..1000 } ?: WEIGHTS[weightName] ?: return null
    return weight to italic
}

/** The weight and italic flag of this style, variant or file; regular when it names none. */
private fun String.style(): Pair<Int, Boolean> {
    val name = fileBaseName(this)
    return readStyle(name) ?: readStyle(name.substringAfterLast('-')) ?: (400 to false)
}

/** The name of the weight nearest to [weight]. */
private fun weightName(weight: Int): String =
    WEIGHT_NAMES[weight] ?: WEIGHT_NAMES.minByOrNull { kotlin.math.abs(it.key - weight) }!!.value

/** The style as one word, as in "BoldItalic"; plain italic text is "Italic". */
fun String.toFontStyle(): String {
    val (weight, italic) = style()
    return if (weight == 400 && italic) "Italic" else weightName(weight) + if (italic) "Italic" else ""
}

/** The style as one word; see [toFontStyle]. */
val String.toFontStyle: String
    get() = toFontStyle()

/** The weight of this style (100 to 900); 400 when it names none. */
fun String.fontWeightFromStyle(): Int = style().first

/** The weight of this style; see [fontWeightFromStyle]. */
val String.fontWeightFromStyle: Int
    get() = fontWeightFromStyle()

/** Whether this style is italic. */
fun String.isItalicStyle(): Boolean = style().second

/** The style as shown, as in "Bold Italic". */
fun String.normalizeStyle(): String = camelCaseToWords(toFontStyle())

/**
 * The variant of this style as the font catalogue names it ("regular", "italic", "700",
 * "700italic"). With [numericRegular] the regular weight is given as a number too ("400",
 * "400italic").
 */
fun String.parseFontWeight(numericRegular: Boolean): String {
    val (weight, italic) = style()
    return when {
        weight == 400 && !numericRegular -> if (italic) "italic" else "regular"
        else -> "$weight${if (italic) "italic" else ""}"
    }
}

/** "BoldItalic" as "Bold Italic": a space before each capital that follows a small letter or digit. */
fun camelCaseToWords(text: String): String = buildString {
    text.forEachIndexed { i, c ->
        if (i > 0 && c.isUpperCase() && (text[i - 1].isLowerCase() || text[i - 1].isDigit()))
            append(' ')
        append(c)
    }
}

/**
 * The family and variant (see [parseFontWeight]) of a font named by its file or its name, as in
 * "OpenSans-BoldItalic.ttf" (("Open Sans", "700italic")) or "ABCDEF+Roboto-Light" (("Roboto",
 * "300")). A name without a style after its last '-' is all family, in the regular style.
 */
fun parseFontFamilyAndVariant(name: String): Pair<String, String> {
    // A subset font of a PDF starts with six capitals and '+'
    val fontName = fileBaseName(name).replace(Regex("^[A-Z]{6}\\+"), "")
    val stylePart = fontName.substringAfterLast('-', "")
    val style = if (stylePart.isNotEmpty()) readStyle(stylePart) else null
    val family = if (style != null) fontName.substringBeforeLast('-') else fontName
    val familyName = if (family.contains(' ')) family else camelCaseToWords(family)
    return familyName.trim() to (style?.let { (weight, italic) -> "${weight}${if (italic) "italic" else ""}".parseFontWeight(false) } ?: "regular")
}

/** The family and variant of a font named by this file or name; see [parseFontFamilyAndVariant]. */
@JvmName("parseFontFamilyAndVariantOf")
fun String.parseFontFamilyAndVariant(): Pair<String, String> = parseFontFamilyAndVariant(this)
