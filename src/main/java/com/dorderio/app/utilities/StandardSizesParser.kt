/*
 * Applies the standard sizes JSON to shared app state in a fixed order: format categories into
 * Cache.templateSets, the grid photo count into Dorderio.retryLimit, size limits into
 * Cache.customFonts, and the raw print sizes array into preferences. Nothing is caught here, so a
 * missing required key throws midway and leaves the earlier steps applied.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.core.util.normalized
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.SizeLimit
import com.dorderio.app.model.StandardFormat
import resources.resourceId as getResourceId
import common.defaultPrefs as prefs
import common.put as putString
import logging.logException
import org.json.JSONObject

class StandardSizesParser : (JSONObject) -> Unit {
    companion object {
        val instance = StandardSizesParser()
    }

    override fun invoke(p1: JSONObject) = applyStandardSizes(p1)

    fun applyStandardSizes(parse: JSONObject) {
        val joStandardFormatCategories = parse.getJSONObject("standard_sizes")
        // Creates one category per key of standard_sizes, in the order keys() returns them, each
        // with its formats parsed by StandardFormatParser.
        Cache.templateSets =
            joStandardFormatCategories.keys().asSequence().mapTo(arrayListOf()) { categoryKey ->
                val formats = ArrayList<StandardFormat>()
                joStandardFormatCategories.getJSONArray(categoryKey).mapJsonObjectsTo(formats, StandardFormatParser.instance)
                FormatCategory(
                    id = categoryKey,
                    name = categoryKey.normalized,
                    nameRes = getResourceId("formatstandardgroup$categoryKey", "string"),
                    formats = formats
                )
            }

        val maxNumberOfGridPhotos = parse.optInt("max_number_of_grid_photos")
        // Zero or a missing value keeps the previous retryLimit and is only logged.
        if (maxNumberOfGridPhotos > 0)
            Dorderio.retryLimit = maxNumberOfGridPhotos
        else
            logException(Exception("No max_number_of_grid_photos in json"))

        // An empty limits object has no names, so the existing entries are kept rather than
        // cleared.
        parse.getJSONObject("limits").let { limitsJO ->
            limitsJO.names()?.let { names ->
                Cache.customFonts.clear()

                for (i in 0 until names.length()) {
                    val key = names.getString(i)
                    val limitJO = limitsJO.getJSONObject(key)

                    Cache.customFonts.add(
                        SizeLimit(
                            format = key,
                            minWidth = limitJO.getDouble("min_width"),
                            maxWidth = limitJO.getDouble("max_width"),
                            minHeight = limitJO.getDouble("min_height"),
                            maxHeight = limitJO.getDouble("max_height")
                        )
                    )
                }
            }
        }

        // Only the array's JSON text is stored, and the in-memory list is left empty.
        Cache.printSizes.clear()
        prefs().putString("prefsKeyPrintSizes", parse.getJSONArray("print_sizes").toString())
    }
}
