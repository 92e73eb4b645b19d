/*
 * Models a font family identified by its name, with a map of styles plus flags for selection and
 * brand kit context. The companion resolves a name against the user's fonts, all fonts, then
 * company and user brand kit assets in that order. Style lookups derive a numeric weight from each
 * style key through `weights`, then narrow by italic state. Equality and hashing depend only on
 * the family name.
 */
package com.dorderio.app.model

import account.User
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.fontWeightFromStyle
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.serialized as toJsonString
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import logging.Logger2 as Logger
import kotlin.math.absoluteValue

open class FontFamily(
    @SerializedName("family")
    val familyName: String
) : Cloneable {

    class FontFamilyTypeToken : TypeToken<FontFamily>()

    companion object {
        /**
         * Logs every time, then returns the Google font whose name matches, or a new family with
         * no styles.
         */
        fun findLocalFont(familyName: String): FontFamily {
            Logger.i("FONT FAMILY ($familyName) NOT FOUND, USING FIRST LOCAL FONT")
            return Fonts.googleFonts.firstOrNull { it.name == familyName } ?: FontFamily(familyName)
        }

        /** The same as [valueOf]. */
        fun find(name: String): FontFamily? = valueOf(name)

        /** Looks the family up in the user's fonts, then all fonts, then company and user brand kit assets. */
        fun valueOf(name: String): FontFamily? {
            // One predicate is shared so all four sources compare on the exact family name.
            val match: FontFamily.() -> Boolean = { familyName == name }

            return User.fontFamilies.firstOrNull(match)
                ?: Fonts.fontFamilies.firstOrNull(match)
                ?: getFontFamilies(BrandKitContext.COMPANY_ASSETS)?.firstOrNull(match)
                ?: getFontFamilies(BrandKitContext.USER_ASSETS)?.firstOrNull(match)
        }
    }

    /**
     * Cloning round-trips through JSON; the manual copy with a fresh styles map is used only when
     * deserialization returns null.
     */
    public override fun clone(): FontFamily = this.toJsonString().deserializeWithDefaults(FontFamilyTypeToken()) ?: FontFamily(familyName).also {
        it.context = context
        it.selected = selected
        it.styles = styles.toMutableMap()
    }

    /** Picks the style whose weight is nearest, preferring styles that match the requested italic state. */
    fun findClosestStyle(weight: Int, italic: Boolean): String {
        // An empty map yields "Regular", and a single style is returned whatever weight or italic
        // state was asked for.
        if (styles.isEmpty())
            return "Regular"
        else if (styles.size == 1)
            return styles.keys.single()

        val searchedStyles = weights

        Logger.d("searchedStyles: $searchedStyles")

        // A style counts as italic when its key contains "italic" in any letter case.
        val filteredByItalic = HashMap(searchedStyles.filterKeys { italic == it.contains("italic", ignoreCase = true) })

        Logger.d("filteredByItalic: $filteredByItalic")

        // If no style matches the requested italic state, every style is searched instead.
        val searchedStylesWithPreference = filteredByItalic.takeIf { it.isNotEmpty() } ?: searchedStyles
        var closestDistance = 0
        var closestStyle: String? = null

        for ((foundStyle, foundWeight) in searchedStylesWithPreference) {
            val newDistance = (foundWeight - weight).absoluteValue

            // Strict less-than keeps the first style met on a tie, so map iteration order decides;
            // asking for 500 against 400 and 600 gives distance 100 for both.
            if (closestStyle == null || newDistance < closestDistance) {
                closestDistance = newDistance
                closestStyle = foundStyle
            }
        }

        Logger.d("searched weight: $weight, found weight: ${styles[closestStyle]}")

        // At least two styles remain here, so the loop has set a style.
        return closestStyle!!
    }

    /**
     * Keeps styles weighing 600 or more whose italic state matches the request.
     */
    fun getBoldWeights(italic: Boolean) = weights.filter { it.value >= 600 } .filterKeys { italic == it.contains("italic", ignoreCase = true) }

    override fun equals(other: Any?) =
        when {
            this === other -> true
            // Requires the same runtime class, so a subclass instance never equals a plain
            // FontFamily with the same name.
            other?.javaClass != javaClass -> false
            else -> {
                other as FontFamily

                familyName == other.familyName
            }
        }

    override fun hashCode() = familyName.hashCode()

    /**
     * Recomputed on every read from the current style keys.
     */
    val weights: Map<String, Int>
        get() = styles.keys.associateWith { it.fontWeightFromStyle }

    fun hasContext() = context != null

    @SerializedName("b")
    var selected: Boolean = false

    @SerializedName("missing")
    private var missing: Boolean = false

    @SerializedName("context")
    var context: BrandKitContext? = null

    open var styles: Map<String, String> = mutableMapOf()

    /** The family's font files by style; see [styles]. */
    val variantFiles: Map<String, String> get() = styles

    /** True for a family of a brand kit (it knows its [context]), false for one of the font libraries. */
    val isBrandKitFont: Boolean get() = context != null

    /**
     * Needs an exact weight match and returns null when no style has it.
     */
    fun findStyleByWeight(weight: Int, italic: Boolean): String? = weights.filter { it.value == weight } .filterKeys { italic == it.contains("italic", ignoreCase = true) } .keys.firstOrNull()

}
