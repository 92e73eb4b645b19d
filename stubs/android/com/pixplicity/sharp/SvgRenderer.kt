// Part of the stand-in for Sharp (com.pixplicity.sharp, not served): draws a parsed SVG document
// into a Picture, element by element, with inherited fill and stroke properties.
package com.pixplicity.sharp

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.min
import kotlin.math.sqrt

internal class SvgRenderer(private val document: SvgDocument) {

    /** The properties an element passes on to its children. */
    private data class Style(
        val fill: String? = "black",
        val fillOpacity: Float = 1f,
        val fillRule: String = "nonzero",
        val stroke: String? = null,
        val strokeOpacity: Float = 1f,
        val strokeWidth: Float = 1f,
        val lineCap: String = "butt",
        val lineJoin: String = "miter",
        val miterLimit: Float = 4f,
        val fontSize: Float = 16f,
        val textAnchor: String = "start",
        val color: Int = Color.BLACK,
        val visible: Boolean = true
    )

    private var viewportWidth = 0f
    private var viewportHeight = 0f
    private val viewportDiagonal get() = sqrt((viewportWidth * viewportWidth + viewportHeight * viewportHeight) / 2f)

    fun render(): SharpPicture {
        val svg = document.root
        // A viewBox with a zero width or height is dropped here as if absent, whereas SVG disables
        // rendering for it.
        val viewBox = SvgValues.numbers(svg["viewBox"]).takeIf { it.size == 4 && it[2] > 0 && it[3] > 0 }
        var width = SvgValues.length(svg["width"], viewBox?.get(2) ?: 0f)
        var height = SvgValues.length(svg["height"], viewBox?.get(3) ?: 0f)
        if (viewBox != null) {
            if (width == null && height == null) {
                width = viewBox[2]; height = viewBox[3]
            } else if (width == null) {
                width = height!! * viewBox[2] / viewBox[3]
            } else if (height == null) {
                height = width * viewBox[3] / viewBox[2]
            }
        }
        if (width == null || height == null || width <= 0f || height <= 0f)
            throw SvgParseException("The SVG document has no size (width, height or viewBox)")

        val picture = Picture()
        val canvas = picture.beginRecording(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1))
        if (viewBox != null) {
            // preserveAspectRatio's default: scale uniformly to fit, centred.
            val scale = min(width / viewBox[2], height / viewBox[3])
            canvas.translate((width - viewBox[2] * scale) / 2f, (height - viewBox[3] * scale) / 2f)
            canvas.scale(scale, scale)
            canvas.translate(-viewBox[0], -viewBox[1])
            viewportWidth = viewBox[2]; viewportHeight = viewBox[3]
        } else {
            viewportWidth = width; viewportHeight = height
        }
        val style = inherit(Style(), svg)
        for (child in svg.children) draw(canvas, child, style, 0)
        picture.endRecording()
        return SharpPicture(picture, RectF(0f, 0f, width, height))
    }

    private fun inherit(parent: Style, node: SvgNode): Style {
        val color = SvgValues.color(node["color"], parent.color) ?: parent.color
        val fontSize = SvgValues.length(node["font-size"], parent.fontSize, parent.fontSize) ?: parent.fontSize
        return parent.copy(
            fill = node["fill"] ?: parent.fill,
            fillOpacity = SvgValues.opacity(node["fill-opacity"]) ?: parent.fillOpacity,
            fillRule = node["fill-rule"] ?: parent.fillRule,
            stroke = node["stroke"] ?: parent.stroke,
            strokeOpacity = SvgValues.opacity(node["stroke-opacity"]) ?: parent.strokeOpacity,
            strokeWidth = SvgValues.length(node["stroke-width"], viewportDiagonal, fontSize) ?: parent.strokeWidth,
            lineCap = node["stroke-linecap"] ?: parent.lineCap,
            lineJoin = node["stroke-linejoin"] ?: parent.lineJoin,
            miterLimit = node["stroke-miterlimit"]?.toFloatOrNull() ?: parent.miterLimit,
            fontSize = fontSize,
            textAnchor = node["text-anchor"] ?: parent.textAnchor,
            color = color,
            visible = when (node["visibility"]) {
                "hidden", "collapse" -> false
                "visible" -> true
                else -> parent.visible
            }
        )
    }

    private fun x(node: SvgNode, attribute: String) = SvgValues.length(node[attribute], viewportWidth) ?: 0f
    private fun y(node: SvgNode, attribute: String) = SvgValues.length(node[attribute], viewportHeight) ?: 0f

    private fun draw(canvas: Canvas, node: SvgNode, parentStyle: Style, depth: Int) {
        // Nesting past 64 levels, such as a use that refers to its own ancestor, stops drawing
        // without any error.
        if (depth > 64 || node["display"] == "none") return
        when (node.name) {
            "defs", "style", "title", "desc", "metadata", "linearGradient", "radialGradient", "clipPath",
            "mask", "symbol", "pattern", "filter", "marker", "script" -> return
        }
        val style = inherit(parentStyle, node)
        val opacity = SvgValues.opacity(node["opacity"]) ?: 1f
        val save = canvas.save()
        SvgValues.transform(node["transform"])?.let { canvas.concat(it) }
        when (node.name) {
            "g", "svg", "a", "switch" -> {
                val layer = if (opacity < 1f) canvas.saveLayerAlpha(null, (opacity * 255).toInt()) else -1
                for (child in node.children) draw(canvas, child, style, depth + 1)
                if (layer >= 0) canvas.restoreToCount(layer)
            }
            "use" -> document.find(node["href"] ?: "")?.let { target ->
                canvas.translate(x(node, "x"), y(node, "y"))
                val layer = if (opacity < 1f) canvas.saveLayerAlpha(null, (opacity * 255).toInt()) else -1
                // A symbol's own viewBox and the use's width and height are not applied, unlike
                // SVG.
                if (target.name == "symbol") {
                    val symbolStyle = inherit(style, target)
                    for (child in target.children) draw(canvas, child, symbolStyle, depth + 1)
                } else {
                    draw(canvas, target, style, depth + 1)
                }
                if (layer >= 0) canvas.restoreToCount(layer)
            }
            "text" -> if (style.visible) drawText(canvas, node, style, opacity)
            else -> shape(node)?.let { if (style.visible) drawShape(canvas, it, style, opacity) }
        }
        canvas.restoreToCount(save)
    }

    /** The outline of a shape element, or null for anything else. */
    private fun shape(node: SvgNode): Path? = when (node.name) {
        "path" -> SvgValues.path(node["d"])
        "rect" -> {
            val w = x(node, "width")
            val h = y(node, "height")
            if (w <= 0f || h <= 0f) null else Path().apply {
                val left = x(node, "x")
                val top = y(node, "y")
                var rx = SvgValues.length(node["rx"], viewportWidth)
                var ry = SvgValues.length(node["ry"], viewportHeight)
                if (rx == null) rx = ry
                if (ry == null) ry = rx
                val rect = RectF(left, top, left + w, top + h)
                if (rx != null && ry != null && rx > 0f && ry > 0f)
                    addRoundRect(rect, min(rx, w / 2f), min(ry, h / 2f), Path.Direction.CW)
                else
                    addRect(rect, Path.Direction.CW)
            }
        }
        "circle" -> {
            val r = SvgValues.length(node["r"], viewportDiagonal) ?: 0f
            if (r <= 0f) null else Path().apply { addCircle(x(node, "cx"), y(node, "cy"), r, Path.Direction.CW) }
        }
        "ellipse" -> {
            val rx = x(node, "rx")
            val ry = y(node, "ry")
            val cx = x(node, "cx")
            val cy = y(node, "cy")
            if (rx <= 0f || ry <= 0f) null else Path().apply { addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW) }
        }
        "line" -> Path().apply {
            moveTo(x(node, "x1"), y(node, "y1"))
            lineTo(x(node, "x2"), y(node, "y2"))
        }
        "polyline" -> SvgValues.polyline(node["points"], close = false)
        "polygon" -> SvgValues.polyline(node["points"], close = true)
        else -> null
    }

    /**
     * Opacity is multiplied into the fill and the stroke separately, so a translucent shape shows
     * its fill through its stroke; SVG composites the shape as one layer.
     */
    private fun drawShape(canvas: Canvas, path: Path, style: Style, opacity: Float) {
        path.fillType = if (style.fillRule == "evenodd") Path.FillType.EVEN_ODD else Path.FillType.WINDING
        val bounds = RectF()
        path.computeBounds(bounds, true)
        fillPaint(style, opacity, bounds)?.let { canvas.drawPath(path, it) }
        strokePaint(style, opacity, bounds)?.let { canvas.drawPath(path, it) }
    }

    private fun drawText(canvas: Canvas, node: SvgNode, style: Style, opacity: Float) {
        // Child tspans give only their text: their own positions and styles are ignored, as are a
        // text stroke and font family and weight.
        val text = collectText(node).trim().replace(Regex("\\s+"), " ")
        if (text.isEmpty()) return
        val paint = fillPaint(style, opacity, RectF()) ?: return
        paint.textSize = style.fontSize
        paint.textAlign = when (style.textAnchor) {
            "middle" -> Paint.Align.CENTER
            "end" -> Paint.Align.RIGHT
            else -> Paint.Align.LEFT
        }
        canvas.drawText(text, x(node, "x"), y(node, "y"), paint)
    }

    private fun collectText(node: SvgNode): String =
        node.text.toString() + node.children.joinToString("") { collectText(it) }

    private fun fillPaint(style: Style, opacity: Float, bounds: RectF): Paint? =
        paint(style.fill, style.fillOpacity * opacity, style.color, bounds)?.apply { this.style = Paint.Style.FILL }

    private fun strokePaint(style: Style, opacity: Float, bounds: RectF): Paint? {
        // stroke-dasharray is never read, so dashed strokes draw solid.
        if (style.strokeWidth <= 0f) return null
        return paint(style.stroke, style.strokeOpacity * opacity, style.color, bounds)?.apply {
            this.style = Paint.Style.STROKE
            strokeWidth = style.strokeWidth
            strokeMiter = style.miterLimit
            strokeCap = when (style.lineCap) {
                "round" -> Paint.Cap.ROUND
                "square" -> Paint.Cap.SQUARE
                else -> Paint.Cap.BUTT
            }
            strokeJoin = when (style.lineJoin) {
                "round" -> Paint.Join.ROUND
                "bevel" -> Paint.Join.BEVEL
                else -> Paint.Join.MITER
            }
        }
    }

    /** A paint for a fill or stroke value: a colour or a url(#gradient); null for none. */
    private fun paint(value: String?, opacity: Float, currentColor: Int, bounds: RectF): Paint? {
        if (value == null || value == "none") return null
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (value.startsWith("url(")) {
            val id = value.substringAfter("url(").substringBefore(")").trim().trim('\'', '"')
            val gradient = document.find(id)
            val shader = gradient?.let { gradientShader(it, bounds) }
            if (shader != null) {
                paint.shader = shader
                paint.alpha = (opacity * 255).toInt()
                return paint
            }
            // A missing reference falls back to the colour after it, if any.
            val fallback = SvgValues.color(value.substringAfter(")").trim(), currentColor) ?: return null
            paint.color = fallback
        } else {
            paint.color = SvgValues.color(value, currentColor) ?: return null
        }
        paint.alpha = (Color.alpha(paint.color) * opacity).toInt()
        return paint
    }

    /** The shader of a linear or radial gradient element, with stops inherited through href. */
    private fun gradientShader(node: SvgNode, bounds: RectF): Shader? {
        var stopsNode: SvgNode? = node
        var guard = 0
        // Only the stops are taken through href; the referenced gradient's coordinates,
        // gradientUnits and gradientTransform are not inherited, though SVG inherits them too.
        while (stopsNode != null && stopsNode.children.none { it.name == "stop" } && guard++ < 8)
            stopsNode = stopsNode["href"]?.let { document.find(it) }
        val stops = stopsNode?.children?.filter { it.name == "stop" } ?: return null
        if (stops.isEmpty()) return null
        val colors = IntArray(stops.size)
        val offsets = FloatArray(stops.size)
        var last = 0f
        stops.forEachIndexed { i, stop ->
            val stopStyle = inherit(Style(), stop)
            val color = SvgValues.color(stop["stop-color"], stopStyle.color) ?: Color.BLACK
            val alpha = SvgValues.opacity(stop["stop-opacity"]) ?: 1f
            colors[i] = Color.argb((Color.alpha(color) * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
            val offset = (SvgValues.opacity(stop["offset"]) ?: 0f).coerceAtLeast(last)
            offsets[i] = offset
            last = offset
        }
        if (stops.size == 1) return LinearGradient(0f, 0f, 1f, 0f, colors[0], colors[0], Shader.TileMode.CLAMP)

        val userSpace = node["gradientUnits"] == "userSpaceOnUse"
        fun coordinate(attribute: String, default: String, extent: Float): Float {
            val raw = node[attribute] ?: default
            return if (userSpace) SvgValues.length(raw, extent) ?: 0f
            else if (raw.endsWith("%")) raw.dropLast(1).toFloat() / 100f else raw.toFloatOrNull() ?: 0f
        }
        // fx, fy and spreadMethod are never read, so the focus stays at the centre and every
        // gradient pads beyond its ends.
        val shader = if (node.name == "radialGradient") {
            val cx = coordinate("cx", "50%", viewportWidth)
            val cy = coordinate("cy", "50%", viewportHeight)
            val r = coordinate("r", "50%", viewportDiagonal)
            if (r <= 0f) return null
            RadialGradient(cx, cy, r, colors, offsets, Shader.TileMode.CLAMP)
        } else {
            LinearGradient(
                coordinate("x1", "0%", viewportWidth), coordinate("y1", "0%", viewportHeight),
                coordinate("x2", "100%", viewportWidth), coordinate("y2", "0%", viewportHeight),
                colors, offsets, Shader.TileMode.CLAMP
            )
        }
        val local = Matrix()
        if (!userSpace) {
            // objectBoundingBox: 0..1 spans the shape's bounds.
            local.setScale(bounds.width(), bounds.height())
            local.postTranslate(bounds.left, bounds.top)
        }
        SvgValues.transform(node["gradientTransform"])?.let { local.preConcat(it) }
        shader.setLocalMatrix(local)
        return shader
    }
}
