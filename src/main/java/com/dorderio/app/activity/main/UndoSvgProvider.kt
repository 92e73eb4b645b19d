/*
 * An SVG modifier that ignores its input and always returns the stored string.
 */
package com.dorderio.app.activity.main

internal class UndoSvgProvider(val svg: String) : (String) -> String {
    override fun invoke(it: String) = svg
}
