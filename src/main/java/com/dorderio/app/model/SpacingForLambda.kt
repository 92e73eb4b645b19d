/*
 * Reads a named spacing from a JSON object as a Float.
 */
package com.dorderio.app.model

import org.json.JSONObject

class SpacingForLambda(val joSpacing: JSONObject) : (String) -> Float {
    /**
     * An array gives its mean, e.g. [2, 4] → 3.0; an empty array averages to NaN and falls back to
     * optDouble, as does a plain number.
     */
    fun spacingFor(name: String): Float =
        joSpacing.optJSONArray(name)?.let { ja ->
            (0 until ja.length()).map { ja.optDouble(it, 0.0) }.average().takeUnless { it.isNaN() }
        }?.toFloat() ?: joSpacing.optDouble(name, 0.0).toFloat()

    override fun invoke(name: String) = spacingFor(name)
}
