/*
 * Reads the fill and stroke styling of each regex-matched SVG block into collections shared with
 * the caller. Each match becomes a property string whose first known color attribute picks the
 * opacity attribute to read; results accumulate across calls, with i counting every block and
 * smallestStrokeWidth only ever lowered.
 */
package com.dorderio.app.activity.main

import android.graphics.Color
import graphics.parseColorDigits
import resources.toHexColor
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.asDecimalNumber
import graphics.parseColor as parseColorOrNull
import kotlin.jvm.internal.Ref
import java.util.regex.Matcher

internal class SvgColorParser(
    private val outer: AddOrReplaceSvgStickerFromString2,
    private val i: Ref.IntRef,
    private val fillColors: MutableList<DrawableSticker.VectorFill>,
    private val strokeColors: MutableList<String>,
    private val smallestStrokeWidth: Ref.FloatRef
) : (Matcher, String, String, Char, Char, Char?, Char?) -> Unit {
    override fun invoke(
        matcher: Matcher,
        blockStart: String,
        blockEnd: String,
        c0: Char,
        c1: Char,
        c0O: Char?,
        c1O: Char?
    ) = parseColors(matcher, blockStart, blockEnd, c0, c1, c0O, c1O)

    fun parseColors(
        matcher: Matcher,
        blockStart: String,
        blockEnd: String,
        c0: Char,
        c1: Char,
        c0O: Char?,
        c1O: Char?
    ) {
        val c0OrEmpty = if (c0O != null) "$c0O" else ""
        val c1OrEmpty = if (c1O != null) "$c1O" else ""

        while (matcher.find()) {
            // Strips blockStart and blockEnd from the match and frames it with c0 and c1OrEmpty,
            // so the first attribute is found the same way as the rest.
            val property = "$c0${matcher.group().substringAfter(blockStart).substringBeforeLast(blockEnd).substringBeforeLast(blockEnd.last())}$c1OrEmpty"

            val attr = StickerViewEditorActivity.colorAttributes.firstOrNull { property.contains("$c0$it$c1") || property.contains("$blockStart$it$c1") } ?: "color"
            // For example stop-color reads stop-opacity; the "color" fallback and any unlisted
            // attribute read plain opacity.
            val opacityAttr = when (attr) {
                "flood-color" -> "flood-opacity"
                "stop-color" -> "stop-opacity"
                "fill" -> "fill-opacity"
                else -> "opacity"
            }

            val fillWasSet = property.contains("$c0$attr$c1")
            val strokeWasSet = property.contains("${c0}stroke$c1")

            // Fill
            val colorLiteral2 = property.substringAfter("$c0$attr$c1$c0OrEmpty").substringBeforeLast(c1OrEmpty)
            // A literal that neither parser accepts falls back to black.
            val fillColor = toHexColor(parseColorOrNull(colorLiteral2) ?: parseColorDigits(colorLiteral2, 3) ?: Color.BLACK)
            val fillAlpha = if (fillWasSet) {
                // A missing or unreadable opacity gives 1; a block without the color attribute
                // keeps null.
                property.substringAfter("$c0$opacityAttr$c1$c0OrEmpty", "").substringBeforeLast(c1OrEmpty).asDecimalNumber?.toFloat() ?: 1f
            } else null

            // Stroke
            val strokeColorLiteral = property.substringAfter("${c0}stroke$c1$c0OrEmpty").substringBeforeLast(c1OrEmpty)
            val strokeColor = toHexColor(parseColorOrNull(strokeColorLiteral) ?: parseColorDigits(strokeColorLiteral, 3) ?: Color.BLACK)
            val strokeAlpha = if (strokeWasSet) {
                property.substringAfter("${c0}stroke-opacity$c1$c0OrEmpty", "").substringBeforeLast(c1OrEmpty).asDecimalNumber?.toFloat() ?: 1f
            } else null
            // lineWidth is null exactly when no stroke was set, and otherwise defaults to 1 when
            // unreadable.
            val lineWidth = if (strokeAlpha != null) property.substringAfter("${c0}stroke-width$c1$c0OrEmpty", "").substringBeforeLast(c1OrEmpty).asDecimalNumber?.toFloat() ?: 1f else null

            // A fill color seen before reuses its index; otherwise it is one past the last entry's
            // index if that entry has originalOpacity, else 0 (last index 4 gives 5, an empty list
            // gives 0). Blocks without the fill attribute use counter i.
            val index = if (fillAlpha != null) {
                fillColors.firstOrNull { it.color == fillColor }?.index
                    ?: fillColors.map { it.takeIf { it.originalOpacity != null }?.index ?: -1 }.lastOrNull()?.plus(1) ?: 0
            } else i.element

            fillColors += DrawableSticker.VectorFill(
                index,
                fillColor,
                fillAlpha,
                strokeAlpha
            )

            // Only stroked blocks add a stroke color and may lower smallestStrokeWidth.
            if (lineWidth != null) {
                strokeColors += strokeColor

                if (lineWidth < smallestStrokeWidth.element)
                    smallestStrokeWidth.element = lineWidth
            }

            ++i.element
        }
    }
}
