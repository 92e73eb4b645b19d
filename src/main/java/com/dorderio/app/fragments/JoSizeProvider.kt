/*
 * Builds a width, height and unit JSON object from the format; org.json leaves out null values,
 * such as those from a null format.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.CachedAccount
import org.json.JSONObject

class JoSizeProvider(
    private val format: CachedAccount?
) : () -> JSONObject {
    override fun invoke(): JSONObject = JSONObject()
        .put("width", format?.width)
        .put("height", format?.height)
        .put("unit", format?.unit)
}
