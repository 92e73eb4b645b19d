/*
 * Appends each parsed hex color to the shared list, skipping strings that fail to parse, zero and
 * colors already present.
 */
package com.dorderio.app.activity.main

import graphics.parseColor

internal class AddHexColorLambda(
    private val colors: MutableList<Int>
) : (String) -> Unit {
    fun addHexColor(hexColor: String) {
        val c = hexColor.parseColor()
        if (c != null && c != 0 && c !in colors)
            colors += c
    }

    override fun invoke(it: String) = addHexColor(it)
}
