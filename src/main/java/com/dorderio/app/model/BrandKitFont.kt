/*
 * Models a brand-kit font asset. The constructor reads the family, the system and embedded flags,
 * and the source files from the item's "data" object, and addToJson writes the same fields back,
 * so clone can rebuild a copy from its own JSON. addToContext puts the font and its derived
 * families at the front of the context's lists. findClosestVariant maps a requested style name to
 * one that a source actually provides.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.fontWeightFromStyle
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.toFontStyle
import logging.log
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.BrandKitAsset
import kotlin.math.abs

class BrandKitFont : BrandKitAsset {
    var family = ""
    val isSystemFont: Boolean
    val isEmbeddedFont: Boolean
    var sources = mutableListOf<FontSource>()

    constructor(family: String, type: String) : super(0L, type, 0, 0L) {
        this.family = family
        isSystemFont = false
        isEmbeddedFont = false
    }

    constructor(joItem: JSONObject) : super(joItem) {
        // getJSONObject and getJSONArray throw if "data" or its "sources" array is missing, while
        // the other fields fall back to empty or false; a null "name" leaves the inherited name
        // unchanged.
        val joData = joItem.getJSONObject("data")

        if (!joData.isNull("name"))
            name = joData.getString("name")

        family = joData.optString("family")
        isSystemFont = joData.optBoolean("is_system_font")
        isEmbeddedFont = joData.optBoolean("is_embedded_font")

        joData.getJSONArray("sources").mapJsonObjectsTo(sources) { source ->
            FontSource(
                source = source.getString("source"),
                variant = source.optString("variant"),
                type = source.getString("type")
            )
        }
    }

    /**
     * An empty family and empty variants are left out; the constructor reads both with optString,
     * so a missing key parses back to the same empty string.
     */
    override fun addToJson(jo: JSONObject) = jo.apply { if (family.isNotEmpty()) put("family", family) }
        .put("is_system_font", isSystemFont)
        .put("is_embedded_font", isEmbeddedFont)
        .put("sources", JSONArray().apply {
            sources.forEach {
                put(JSONObject().put("source", it.source)
                    .apply { if (it.variant.isNotEmpty()) put("variant", it.variant) }
                    .put("type", it.type))
            }
        })

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? {
        val list = getFonts(context)

        // With checkUnique, a missing list or an id already in the list gives null and changes
        // nothing; without it, FONT is returned even when the list is null and nothing was added.
        if (checkUnique) {
            if (list == null)
                return null

            if (list.any { it.id == id })
                return null
        }

        getFontFamilies(context)?.addAll(0, context.fontFamiliesFor(listOf(this)))
        list?.add(0, this)

        return BrandKitAssetType.FONT
    }

    /**
     * Copies by going through JSON, putting id into the result so the copy has the same id.
     */
    override fun clone(): BrandKitFont = BrandKitFont(toJson().put("id", id))

    class FontSource(var source: String, val variant: String = "", val type: String = "ttf") {
        /** The variant's name ("Regular", "Bold Italic" …); see [variant]. */
        val name: String get() = variant
    }

    /** The font's family name; see [family]. */
    val familyName: String get() = family

    /** The font's variants, each with its file; see [sources]. */
    val variants: List<FontSource> get() = sources

    /**
     * Returns the given variant if a source has it, otherwise the available variant closest to it in weight,
     * preferring variants that match its italic style.
     */
    fun findClosestVariant(variant: String): String {
        if (sources.any { it.variant == variant })
            return variant

        val weight = variant.toFontStyle().fontWeightFromStyle()
        val isItalic = variant.contains("italic", ignoreCase = true)

        // An empty source list yields "Regular", and a single source is returned whatever its
        // weight or italic style.
        if (sources.isEmpty())
            return "Regular"
        else if (sources.size == 1)
            return sources.last().variant

        val searchedVariants = sources.map { it.variant }
        log("searchedVariants: $searchedVariants")
        val filteredByItalic = searchedVariants.filter { it.contains("italic", ignoreCase = true) == isItalic }
        log("filteredByItalic: $filteredByItalic")
        // Only variants whose italic style matches the request are compared; if none match, every
        // variant is.
        val searchThrough = filteredByItalic.ifEmpty { searchedVariants }

        var closest: String? = null
        var closestDistance = 0
        for (searchedVariant in searchThrough) {
            val distance = abs(searchedVariant.toFontStyle().fontWeightFromStyle() - weight)
            // Strict less-than keeps the earlier variant on a tie, so if Light and Bold are
            // equally far from the requested weight, whichever comes first in sources wins.
            if (closest == null || distance < closestDistance) {
                closest = searchedVariant
                closestDistance = distance
            }
        }

        log("searched weight: $weight, found $closest")
        // searchThrough holds at least two entries here, so the loop has already set closest.
        return closest!!
    }
}
