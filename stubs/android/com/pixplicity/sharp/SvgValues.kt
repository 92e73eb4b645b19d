// Part of the stand-in for Sharp (com.pixplicity.sharp, not served): reads SVG attribute values:
// numbers and lengths, colours, transforms, point lists and path data (arcs become cubic curves).
package com.pixplicity.sharp

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

internal object SvgValues {
    private val lengthPattern = Regex("""^\s*([-+]?(?:\d+\.?\d*|\.\d+)(?:[eE][-+]?\d+)?)\s*(px|pt|pc|mm|cm|in|em|ex|%)?\s*$""")
    private val numberPattern = Regex("""[-+]?(?:\d+\.?\d*|\.\d+)(?:[eE][-+]?\d+)?""")
    private val transformPattern = Regex("""(matrix|translate|scale|rotate|skewX|skewY)\s*\(([^)]*)\)""")

    /**
     * A length in pixels (96 per inch). A percentage is of [percentOf]; em and ex are of
     * [fontSize]. Null when the value is not a length.
     */
    fun length(value: String?, percentOf: Float = 0f, fontSize: Float = 16f): Float? {
        val match = lengthPattern.matchEntire(value ?: return null) ?: return null
        val number = match.groupValues[1].toFloat()
        return when (match.groupValues[2]) {
            "pt" -> number * 96f / 72f
            "pc" -> number * 16f
            "mm" -> number * 96f / 25.4f
            "cm" -> number * 96f / 2.54f
            "in" -> number * 96f
            "em" -> number * fontSize
            "ex" -> number * fontSize / 2f
            "%" -> number * percentOf / 100f
            else -> number
        }
    }

    fun numbers(value: String?): List<Float> =
        if (value == null) emptyList() else numberPattern.findAll(value).map { it.value.toFloat() }.toList()

    /** An opacity in 0..1 (a number or a percentage), or null. */
    fun opacity(value: String?): Float? {
        val v = value?.trim() ?: return null
        val number = (if (v.endsWith("%")) v.dropLast(1).toFloatOrNull()?.div(100f) else v.toFloatOrNull()) ?: return null
        return number.coerceIn(0f, 1f)
    }

    /** A colour as ARGB, or null for "none", references and values that are not colours. */
    fun color(value: String?, currentColor: Int): Int? {
        val v = value?.trim()?.lowercase() ?: return null
        return when {
            v == "currentcolor" -> currentColor
            v.startsWith("#") -> hexColor(v.substring(1))
            v.startsWith("rgb") -> {
                val parts = v.substringAfter('(').substringBefore(')').split(',', ' ', '/').filter { it.isNotBlank() }
                if (parts.size < 3) return null
                fun channel(p: String) =
                    if (p.endsWith("%")) (p.dropLast(1).toFloat() * 2.55f).toInt() else p.toFloat().toInt()
                val alpha = parts.getOrNull(3)?.let { opacity(it) } ?: 1f
                Color.argb((alpha * 255).toInt(), channel(parts[0]).coerceIn(0, 255), channel(parts[1]).coerceIn(0, 255), channel(parts[2]).coerceIn(0, 255))
            }
            else -> namedColors[v]
        }
    }

    private fun hexColor(hex: String): Int? {
        val digits = hex.toLongOrNull(16) ?: return null
        return when (hex.length) {
            3 -> Color.rgb(((digits shr 8 and 0xF) * 17).toInt(), ((digits shr 4 and 0xF) * 17).toInt(), ((digits and 0xF) * 17).toInt())
            4 -> Color.argb(((digits and 0xF) * 17).toInt(), ((digits shr 12 and 0xF) * 17).toInt(), ((digits shr 8 and 0xF) * 17).toInt(), ((digits shr 4 and 0xF) * 17).toInt())
            6 -> (0xFF000000 or digits).toInt()
            8 -> ((digits and 0xFF) shl 24 or (digits shr 8)).toInt()
            else -> null
        }
    }

    private val namedColors = mapOf(
        "black" to 0xFF000000.toInt(), "white" to 0xFFFFFFFF.toInt(), "red" to 0xFFFF0000.toInt(),
        "lime" to 0xFF00FF00.toInt(), "green" to 0xFF008000.toInt(), "blue" to 0xFF0000FF.toInt(),
        "yellow" to 0xFFFFFF00.toInt(), "cyan" to 0xFF00FFFF.toInt(), "aqua" to 0xFF00FFFF.toInt(),
        "magenta" to 0xFFFF00FF.toInt(), "fuchsia" to 0xFFFF00FF.toInt(), "silver" to 0xFFC0C0C0.toInt(),
        "gray" to 0xFF808080.toInt(), "grey" to 0xFF808080.toInt(), "maroon" to 0xFF800000.toInt(),
        "olive" to 0xFF808000.toInt(), "purple" to 0xFF800080.toInt(), "teal" to 0xFF008080.toInt(),
        "navy" to 0xFF000080.toInt(), "orange" to 0xFFFFA500.toInt(), "pink" to 0xFFFFC0CB.toInt(),
        "brown" to 0xFFA52A2A.toInt(), "gold" to 0xFFFFD700.toInt(), "lightgray" to 0xFFD3D3D3.toInt(),
        "lightgrey" to 0xFFD3D3D3.toInt(), "darkgray" to 0xFFA9A9A9.toInt(), "darkgrey" to 0xFFA9A9A9.toInt(),
        "transparent" to 0x00000000
    )

    /** The transform list of a transform="" attribute, applied left to right as SVG says. */
    fun transform(value: String?): Matrix? {
        if (value.isNullOrBlank()) return null
        val result = Matrix()
        for (match in transformPattern.findAll(value)) {
            val a = numbers(match.groupValues[2])
            val step = Matrix()
            when (match.groupValues[1]) {
                "matrix" -> if (a.size >= 6) step.setValues(floatArrayOf(a[0], a[2], a[4], a[1], a[3], a[5], 0f, 0f, 1f))
                "translate" -> step.setTranslate(a.getOrElse(0) { 0f }, a.getOrElse(1) { 0f })
                "scale" -> step.setScale(a.getOrElse(0) { 1f }, a.getOrElse(1) { a.getOrElse(0) { 1f } })
                "rotate" -> if (a.size >= 3) step.setRotate(a[0], a[1], a[2]) else step.setRotate(a.getOrElse(0) { 0f })
                "skewX" -> step.setSkew(tan(Math.toRadians(a.getOrElse(0) { 0f }.toDouble())).toFloat(), 0f)
                "skewY" -> step.setSkew(0f, tan(Math.toRadians(a.getOrElse(0) { 0f }.toDouble())).toFloat())
            }
            result.preConcat(step)
        }
        return result
    }

    /** The path of a points="" list; [close] joins the last point to the first. */
    fun polyline(points: String?, close: Boolean): Path {
        val n = numbers(points)
        val path = Path()
        for (i in 0 until n.size / 2) {
            if (i == 0) path.moveTo(n[0], n[1]) else path.lineTo(n[2 * i], n[2 * i + 1])
        }
        if (close && n.size >= 4) path.close()
        return path
    }

    /** The path of path data (d=""): every command, absolute and relative. */
    fun path(data: String?): Path {
        val path = Path()
        if (data.isNullOrBlank()) return path
        val reader = PathDataReader(data)
        var command = ' '
        var x = 0f
        var y = 0f
        var startX = 0f
        var startY = 0f
        var controlX = 0f
        var controlY = 0f
        var previous = ' '
        while (true) {
            reader.skipSeparators()
            if (reader.atEnd()) break
            if (reader.atCommand()) command = reader.command()
            else if (command == ' ') break
            val relative = command.isLowerCase()
            val dx = if (relative) x else 0f
            val dy = if (relative) y else 0f
            when (command.uppercaseChar()) {
                'M' -> {
                    x = reader.number() + dx; y = reader.number() + dy
                    path.moveTo(x, y)
                    startX = x; startY = y
                    // Further pairs after a moveto are linetos.
                    command = if (relative) 'l' else 'L'
                }
                'L' -> { x = reader.number() + dx; y = reader.number() + dy; path.lineTo(x, y) }
                'H' -> { x = reader.number() + dx; path.lineTo(x, y) }
                'V' -> { y = reader.number() + dy; path.lineTo(x, y) }
                'C' -> {
                    val x1 = reader.number() + dx; val y1 = reader.number() + dy
                    controlX = reader.number() + dx; controlY = reader.number() + dy
                    x = reader.number() + dx; y = reader.number() + dy
                    path.cubicTo(x1, y1, controlX, controlY, x, y)
                }
                'S' -> {
                    val reflect = previous.uppercaseChar() == 'C' || previous.uppercaseChar() == 'S'
                    val x1 = if (reflect) 2 * x - controlX else x
                    val y1 = if (reflect) 2 * y - controlY else y
                    controlX = reader.number() + dx; controlY = reader.number() + dy
                    x = reader.number() + dx; y = reader.number() + dy
                    path.cubicTo(x1, y1, controlX, controlY, x, y)
                }
                'Q' -> {
                    controlX = reader.number() + dx; controlY = reader.number() + dy
                    x = reader.number() + dx; y = reader.number() + dy
                    path.quadTo(controlX, controlY, x, y)
                }
                'T' -> {
                    val reflect = previous.uppercaseChar() == 'Q' || previous.uppercaseChar() == 'T'
                    controlX = if (reflect) 2 * x - controlX else x
                    controlY = if (reflect) 2 * y - controlY else y
                    x = reader.number() + dx; y = reader.number() + dy
                    path.quadTo(controlX, controlY, x, y)
                }
                'A' -> {
                    val rx = reader.number(); val ry = reader.number(); val rotation = reader.number()
                    val largeArc = reader.flag(); val sweep = reader.flag()
                    val endX = reader.number() + dx; val endY = reader.number() + dy
                    arcTo(path, x, y, endX, endY, rx, ry, rotation, largeArc, sweep)
                    x = endX; y = endY
                }
                'Z' -> { path.close(); x = startX; y = startY }
                else -> throw SvgParseException("Unknown path command '$command'")
            }
            previous = command
            if (command.uppercaseChar() == 'Z') command = ' '
        }
        return path
    }

    /** Adds the elliptical arc from x0, y0 to x, y as cubic curves (SVG's endpoint form). */
    private fun arcTo(path: Path, x0: Float, y0: Float, x: Float, y: Float, rxIn: Float, ryIn: Float,
                      angle: Float, largeArc: Boolean, sweep: Boolean) {
        if (x0 == x && y0 == y) return
        var rx = abs(rxIn.toDouble())
        var ry = abs(ryIn.toDouble())
        if (rx == 0.0 || ry == 0.0) {
            path.lineTo(x, y)
            return
        }
        val phi = Math.toRadians(angle.toDouble())
        val cosPhi = cos(phi)
        val sinPhi = sin(phi)
        val dx2 = (x0 - x) / 2.0
        val dy2 = (y0 - y) / 2.0
        val x1p = cosPhi * dx2 + sinPhi * dy2
        val y1p = -sinPhi * dx2 + cosPhi * dy2
        val lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
        if (lambda > 1) {
            rx *= sqrt(lambda)
            ry *= sqrt(lambda)
        }
        val numerator = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p
        val denominator = rx * rx * y1p * y1p + ry * ry * x1p * x1p
        var coefficient = sqrt(maxOf(0.0, numerator / denominator))
        if (largeArc == sweep) coefficient = -coefficient
        val cxp = coefficient * rx * y1p / ry
        val cyp = -coefficient * ry * x1p / rx
        val cx = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0
        val cy = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0
        val theta1 = atan2((y1p - cyp) / ry, (x1p - cxp) / rx)
        var delta = atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - theta1
        if (sweep && delta < 0) delta += 2 * PI
        if (!sweep && delta > 0) delta -= 2 * PI
        val segments = ceil(abs(delta) / (PI / 2)).toInt().coerceAtLeast(1)
        val step = delta / segments
        val t = 4.0 / 3.0 * tan(step / 4)
        var theta = theta1
        for (i in 0 until segments) {
            val cos1 = cos(theta); val sin1 = sin(theta)
            val cos2 = cos(theta + step); val sin2 = sin(theta + step)
            // The curve on the unit circle, then scaled, rotated and moved onto the ellipse.
            fun px(ux: Double, uy: Double) = (cosPhi * rx * ux - sinPhi * ry * uy + cx).toFloat()
            fun py(ux: Double, uy: Double) = (sinPhi * rx * ux + cosPhi * ry * uy + cy).toFloat()
            path.cubicTo(
                px(cos1 - t * sin1, sin1 + t * cos1), py(cos1 - t * sin1, sin1 + t * cos1),
                px(cos2 + t * sin2, sin2 - t * cos2), py(cos2 + t * sin2, sin2 - t * cos2),
                px(cos2, sin2), py(cos2, sin2)
            )
            theta += step
        }
    }

    /** Reads path data: command letters, numbers (in SVG's compact forms) and arc flags. */
    private class PathDataReader(private val data: String) {
        private var i = 0

        fun atEnd() = i >= data.length

        fun skipSeparators() {
            while (i < data.length && (data[i].isWhitespace() || data[i] == ',')) i++
        }

        fun atCommand(): Boolean {
            val c = data[i]
            return c.isLetter() && c != 'e' && c != 'E'
        }

        fun command(): Char = data[i++]

        fun flag(): Boolean {
            skipSeparators()
            if (i >= data.length) throw SvgParseException("Path data ends inside an arc")
            return when (data[i++]) {
                '0' -> false
                '1' -> true
                else -> throw SvgParseException("Bad arc flag in path data")
            }
        }

        fun number(): Float {
            skipSeparators()
            val start = i
            if (i < data.length && (data[i] == '+' || data[i] == '-')) i++
            var seenDot = false
            while (i < data.length && (data[i].isDigit() || (data[i] == '.' && !seenDot))) {
                if (data[i] == '.') seenDot = true
                i++
            }
            if (i < data.length && (data[i] == 'e' || data[i] == 'E')) {
                val mark = i
                i++
                if (i < data.length && (data[i] == '+' || data[i] == '-')) i++
                if (i < data.length && data[i].isDigit()) {
                    while (i < data.length && data[i].isDigit()) i++
                } else {
                    i = mark
                }
            }
            return data.substring(start, i).toFloatOrNull()
                ?: throw SvgParseException("Expected a number in path data at $start")
        }
    }
}
