package com.dorderio.app.utilities

import android.util.SizeF

/**
 * This SVG with a view box on its root element, so that it scales to whatever shows it: an SVG
 * with only a width and height (in plain numbers or px) gets `viewBox="0 0 width height"`. With
 * [size] the root's width and height are set to it as well. Gives the view box's size (null when
 * the SVG has none and none could be made) and the SVG.
 */
fun String.fixSvgViewBox(size: SizeF?): Pair<SizeF?, String> {
    val root = Regex("<svg\\b[^>]*>").find(this) ?: return null to this
    var tag = root.value

    fun attribute(name: String): String? =
        Regex("\\s$name\\s*=\\s*['\"]([^'\"]*)['\"]").find(tag)?.groupValues?.get(1)

    fun number(value: String?): Float? = value?.trim()?.removeSuffix("px")?.toFloatOrNull()

    var viewBox = attribute("viewBox")?.trim()?.split(Regex("[\\s,]+"))?.mapNotNull { it.toFloatOrNull() }
        ?.takeIf { it.size == 4 }?.let { SizeF(it[2], it[3]) }

    if (viewBox == null) {
        val width = number(attribute("width"))
        val height = number(attribute("height"))
        if (width != null && height != null) {
            viewBox = SizeF(width, height)
            tag = tag.replaceFirst("<svg", "<svg viewBox=\"0 0 ${width.toPlainString()} ${height.toPlainString()}\"")
        }
    }

    if (size != null) {
        tag = tag.replace(Regex("\\s(width|height)\\s*=\\s*['\"][^'\"]*['\"]"), "")
            .replaceFirst("<svg", "<svg width=\"${size.width.toPlainString()}\" height=\"${size.height.toPlainString()}\"")
    }

    return viewBox to replaceRange(root.range, tag)
}

/** This number without a needless ".0" ("12" for 12.0, "12.5" for 12.5) */
private fun Float.toPlainString(): String = if (this % 1f == 0f) toLong().toString() else toString()
