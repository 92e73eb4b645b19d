// Stand-in for the app's backend (part of StandInServer): draws design pages (images with java.awt,
// PDFs with PDFBox) plainly from what the page data holds.
package com.dorderio.standin

import com.google.gson.JsonObject
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * A page to draw: its size and its content. The content holds `background` (a `#RRGGBB` colour),
 * `elements` and optionally `pdf_source` `{url, page}` (a page imported from a PDF, drawn first).
 * Each element has `type` (`text`, `rect`, `ellipse`, `shape`, `image`, `photo`) and `x`, `y`,
 * `width`, `height` as fractions of the page; `text` has `text`, `color`, `font_size` (a fraction
 * of the page height), `bold`, `align`; `rect`/`ellipse`/`shape` have `fill` (and `path`, an SVG
 * path in a 100×100 box, for `shape`); `image`/`photo` have `url`.
 */
class PageSpec(val width: Double, val height: Double, val unit: String, val content: JsonObject)

class Renderer(private val backend: Backend) {

    /** Points per unit. */
    fun points(value: Double, unit: String): Double = value * when (unit.lowercase()) {
        "mm" -> 72.0 / 25.4
        "cm" -> 72.0 / 2.54
        "in", "inch" -> 72.0
        "pt" -> 1.0
        else -> 0.75 // px at 96 dpi
    }

    /** Pixel size: pixels as they are, print units at [dpi]; the longer side at most [maxSide]. */
    fun pixelSize(spec: PageSpec, dpi: Int, maxSide: Int): Pair<Int, Int> {
        var w = if (spec.unit == "px") spec.width else points(spec.width, spec.unit) / 72.0 * dpi
        var h = if (spec.unit == "px") spec.height else points(spec.height, spec.unit) / 72.0 * dpi
        val scale = minOf(1.0, maxSide / maxOf(w, h, 1.0))
        w *= scale
        h *= scale
        return maxOf(1, w.toInt()) to maxOf(1, h.toInt())
    }

    fun renderImage(call: Call, spec: PageSpec, pixelWidth: Int, pixelHeight: Int, transparent: Boolean = false): BufferedImage {
        val image = BufferedImage(pixelWidth, pixelHeight, if (transparent) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        if (!transparent) {
            g.color = parseColor(spec.content.str("background"), Color.WHITE)
            g.fillRect(0, 0, pixelWidth, pixelHeight)
        } else spec.content.str("background")?.let {
            g.color = parseColor(it, Color.WHITE)
            g.fillRect(0, 0, pixelWidth, pixelHeight)
        }
        spec.content.objOrNull("pdf_source")?.let { source ->
            pdfPageImage(call, source, pixelWidth, pixelHeight)?.let { g.drawImage(it, 0, 0, pixelWidth, pixelHeight, null) }
        }
        val w = pixelWidth.toDouble()
        val h = pixelHeight.toDouble()
        for (element in spec.content.arrOrNull("elements") ?: com.google.gson.JsonArray()) {
            val e = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val x = (e.double("x") ?: 0.0) * w
            val y = (e.double("y") ?: 0.0) * h
            val ew = (e.double("width") ?: 1.0) * w
            val eh = (e.double("height") ?: 1.0) * h
            when (e.str("type")) {
                "rect" -> {
                    g.color = parseColor(e.str("fill"), Color.LIGHT_GRAY)
                    val radius = (e.double("radius") ?: 0.0) * minOf(ew, eh)
                    g.fill(RoundRectangle2D.Double(x, y, ew, eh, radius, radius))
                }
                "ellipse" -> {
                    g.color = parseColor(e.str("fill"), Color.LIGHT_GRAY)
                    g.fill(Ellipse2D.Double(x, y, ew, eh))
                }
                "shape" -> {
                    val path = svgPath(e.str("path") ?: continue)
                    val transform = AffineTransform().apply { translate(x, y); scale(ew / 100.0, eh / 100.0) }
                    g.color = parseColor(e.str("fill"), Color.DARK_GRAY)
                    g.fill(path.createTransformedShape(transform))
                }
                "image", "photo" -> {
                    val picture = e.str("url")?.let { url -> backend.fetch(call, url) }?.let { bytes -> readImage(bytes) }
                    if (picture != null) g.drawImage(picture, x.toInt(), y.toInt(), ew.toInt(), eh.toInt(), null)
                    else {
                        g.color = Color(0xDC, 0xDC, 0xDC)
                        g.fill(java.awt.geom.Rectangle2D.Double(x, y, ew, eh))
                    }
                }
                "text" -> {
                    val text = e.str("text") ?: continue
                    val size = maxOf(1f, ((e.double("font_size") ?: 0.05) * h).toFloat())
                    g.font = awtFont(e.str("font_family"), e.bool("bold") == true, size)
                    g.color = parseColor(e.str("color"), Color.BLACK)
                    val metrics = g.fontMetrics
                    var lineY = y + metrics.ascent
                    for (line in wrap(text, ew) { metrics.stringWidth(it).toDouble() }) {
                        val lineWidth = metrics.stringWidth(line)
                        val lineX = when (e.str("align")) {
                            "center" -> x + (ew - lineWidth) / 2
                            "right" -> x + ew - lineWidth
                            else -> x
                        }
                        g.drawString(line, lineX.toFloat(), lineY.toFloat())
                        lineY += metrics.height
                    }
                }
            }
            if (e.str("stroke") != null && e.str("type") in setOf("rect", "ellipse")) {
                g.color = parseColor(e.str("stroke"), Color.BLACK)
                g.stroke = BasicStroke(maxOf(1f, ((e.double("stroke_width") ?: 0.005) * w).toFloat()))
                if (e.str("type") == "rect") g.draw(java.awt.geom.Rectangle2D.Double(x, y, ew, eh)) else g.draw(Ellipse2D.Double(x, y, ew, eh))
            }
        }
        g.dispose()
        return image
    }

    fun encode(image: BufferedImage, format: String, quality: Int = 85): ByteArray {
        val out = ByteArrayOutputStream()
        if (format == "png") {
            ImageIO.write(image, "png", out)
        } else {
            val rgb = if (image.type == BufferedImage.TYPE_INT_RGB) image else BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also {
                val g = it.createGraphics()
                g.color = Color.WHITE
                g.fillRect(0, 0, image.width, image.height)
                g.drawImage(image, 0, 0, null)
                g.dispose()
            }
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val params = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = (quality.coerceIn(1, 100)) / 100f
            }
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                writer.write(null, IIOImage(rgb, null, null), params)
            }
            writer.dispose()
        }
        return out.toByteArray()
    }

    /** A PDF with one page per spec, sized in points from each page's unit. */
    fun renderPdf(call: Call, specs: List<PageSpec>): ByteArray {
        PDDocument().use { document ->
            val sources = ArrayList<PDDocument>()
            try {
                val font = pdfFont(document)
                for (spec in specs) {
                    val pageWidth = points(spec.width, spec.unit).toFloat()
                    val pageHeight = points(spec.height, spec.unit).toFloat()
                    val imported = spec.content.objOrNull("pdf_source")?.let { source ->
                        val bytes = source.str("url")?.let { backend.fetch(call, it) } ?: return@let null
                        val sourceDocument = Loader.loadPDF(bytes).also { sources += it }
                        val index = (source.long("page") ?: 0L).toInt().coerceIn(0, sourceDocument.numberOfPages - 1)
                        document.importPage(sourceDocument.getPage(index))
                    }
                    val page = imported ?: PDPage(PDRectangle(pageWidth, pageHeight)).also { document.addPage(it) }
                    val box = page.mediaBox
                    PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
                        if (imported == null) {
                            stream.setNonStrokingColor(parseColor(spec.content.str("background"), Color.WHITE))
                            stream.addRect(0f, 0f, box.width, box.height)
                            stream.fill()
                        }
                        drawPdfElements(call, document, stream, spec.content, box.width, box.height, font)
                    }
                }
                val out = ByteArrayOutputStream()
                document.save(out)
                return out.toByteArray()
            } finally {
                sources.forEach { it.close() }
            }
        }
    }

    private fun drawPdfElements(call: Call, document: PDDocument, stream: PDPageContentStream, content: JsonObject, w: Float, h: Float, font: PDFont) {
        for (element in content.arrOrNull("elements") ?: com.google.gson.JsonArray()) {
            val e = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val x = ((e.double("x") ?: 0.0) * w).toFloat()
            val ew = ((e.double("width") ?: 1.0) * w).toFloat()
            val eh = ((e.double("height") ?: 1.0) * h).toFloat()
            // PDF coordinates grow upwards
            val top = h - ((e.double("y") ?: 0.0) * h).toFloat()
            val bottom = top - eh
            when (e.str("type")) {
                "rect" -> {
                    stream.setNonStrokingColor(parseColor(e.str("fill"), Color.LIGHT_GRAY))
                    stream.addRect(x, bottom, ew, eh)
                    stream.fill()
                }
                "ellipse", "shape" -> {
                    val shape = if (e.str("type") == "ellipse") Ellipse2D.Double(0.0, 0.0, 100.0, 100.0) else svgPath(e.str("path") ?: continue)
                    stream.setNonStrokingColor(parseColor(e.str("fill"), Color.LIGHT_GRAY))
                    val transform = AffineTransform().apply { translate(x.toDouble(), top.toDouble()); scale(ew / 100.0, -eh / 100.0) }
                    val iterator = shape.getPathIterator(transform)
                    val coordinates = DoubleArray(6)
                    while (!iterator.isDone) {
                        when (iterator.currentSegment(coordinates)) {
                            PathIterator.SEG_MOVETO -> stream.moveTo(coordinates[0].toFloat(), coordinates[1].toFloat())
                            PathIterator.SEG_LINETO -> stream.lineTo(coordinates[0].toFloat(), coordinates[1].toFloat())
                            PathIterator.SEG_CUBICTO -> stream.curveTo(coordinates[0].toFloat(), coordinates[1].toFloat(), coordinates[2].toFloat(), coordinates[3].toFloat(), coordinates[4].toFloat(), coordinates[5].toFloat())
                            PathIterator.SEG_QUADTO -> stream.curveTo(coordinates[0].toFloat(), coordinates[1].toFloat(), coordinates[0].toFloat(), coordinates[1].toFloat(), coordinates[2].toFloat(), coordinates[3].toFloat())
                            PathIterator.SEG_CLOSE -> stream.closePath()
                        }
                        iterator.next()
                    }
                    stream.fill()
                }
                "image", "photo" -> {
                    val picture = e.str("url")?.let { backend.fetch(call, it) }?.let { readImage(it) }
                    if (picture != null) {
                        stream.drawImage(LosslessFactory.createFromImage(document, picture), x, bottom, ew, eh)
                    } else {
                        stream.setNonStrokingColor(Color(0xDC, 0xDC, 0xDC))
                        stream.addRect(x, bottom, ew, eh)
                        stream.fill()
                    }
                }
                "text" -> {
                    val text = e.str("text") ?: continue
                    val size = maxOf(1f, ((e.double("font_size") ?: 0.05) * h).toFloat())
                    stream.setNonStrokingColor(parseColor(e.str("color"), Color.BLACK))
                    var lineTop = top - size
                    for (raw in wrap(text, ew.toDouble()) { textWidth(font, it) * size / 1000.0 }) {
                        val line = encodable(font, raw)
                        val lineWidth = (textWidth(font, line) * size / 1000.0).toFloat()
                        val lineX = when (e.str("align")) {
                            "center" -> x + (ew - lineWidth) / 2
                            "right" -> x + ew - lineWidth
                            else -> x
                        }
                        stream.beginText()
                        stream.setFont(font, size)
                        stream.newLineAtOffset(lineX, lineTop)
                        stream.showText(line)
                        stream.endText()
                        lineTop -= size * 1.2f
                    }
                }
            }
        }
    }

    private fun textWidth(font: PDFont, text: String): Double = try {
        font.getStringWidth(text).toDouble()
    } catch (t: Throwable) {
        text.length * 500.0
    }

    /** Drops characters the font can't encode. */
    private fun encodable(font: PDFont, text: String): String = buildString {
        for (char in text) {
            try {
                font.encode(char.toString())
                append(char)
            } catch (t: Throwable) {
                append('?')
            }
        }
    }

    private fun pdfFont(document: PDDocument): PDFont {
        backend.fonts.fileFor("DejaVu Sans", "regular")?.let { file ->
            try {
                return PDType0Font.load(document, file)
            } catch (t: Throwable) {
            }
        }
        return PDType1Font(Standard14Fonts.FontName.HELVETICA)
    }

    private fun awtFont(family: String?, bold: Boolean, size: Float): Font {
        val file = backend.fonts.fileFor(family ?: "DejaVu Sans", if (bold) "700" else "regular") ?: backend.fonts.fileFor("DejaVu Sans", if (bold) "700" else "regular")
        if (file != null) {
            try {
                return Font.createFont(Font.TRUETYPE_FONT, file).deriveFont(size)
            } catch (t: Throwable) {
            }
        }
        return Font(Font.SANS_SERIF, if (bold) Font.BOLD else Font.PLAIN, size.toInt())
    }

    private fun pdfPageImage(call: Call, source: JsonObject, width: Int, height: Int): BufferedImage? {
        val bytes = source.str("url")?.let { backend.fetch(call, it) } ?: return null
        return try {
            Loader.loadPDF(bytes).use { document ->
                val index = (source.long("page") ?: 0L).toInt().coerceIn(0, document.numberOfPages - 1)
                val box = document.getPage(index).mediaBox
                val scale = minOf(width / box.width, height / box.height)
                PDFRenderer(document).renderImage(index, scale)
            }
        } catch (t: Throwable) {
            null
        }
    }

    fun readImage(bytes: ByteArray): BufferedImage? = try {
        ImageIO.read(ByteArrayInputStream(bytes))
    } catch (t: Throwable) {
        null
    }

    /**
     * The JPEG behind a page-image key, drawn from the stored design, template or version:
     * `designs.standin/<size>/<encodedId>/<page>.jpg`, `templates/<size>/<encodedId>/<page>.jpg`,
     * `versions/<id>.jpg`, the size being the longer side in pixels. Null when the key names nothing.
     */
    fun pageImageFor(call: Call, key: String): ByteArray? {
        val parts = key.split('/')
        val side = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(16, 4000) ?: 877
        val spec = synchronized(backend.state.lock) {
            when {
                parts.size == 4 && parts[0] == MASTER_BUCKET && parts[1].toIntOrNull() != null -> {
                    val design = backend.state.design(parts[2]) ?: return null
                    val index = parts[3].substringBefore('.').toIntOrNull()?.minus(1) ?: return null
                    design.pages.getOrNull(index)?.let { PageSpec(it.width, it.height, it.unit, it.content.deepCopy()) }
                }
                parts.size == 4 && parts[0] == "templates" && parts[1].toIntOrNull() != null -> {
                    val template = backend.state.templates.values.firstOrNull { it.encodedId == parts[2] } ?: return null
                    val format = backend.state.formats[template.formatId] ?: return null
                    val index = parts[3].substringBefore('.').toIntOrNull()?.minus(1) ?: return null
                    template.pages.getOrNull(index)?.let { PageSpec(format.width, format.height, format.unit, it.deepCopy()) }
                }
                parts.size == 2 && parts[0] == "versions" -> {
                    val version = backend.state.versions.firstOrNull { it.id == parts[1].substringBefore('.').toLongOrNull() } ?: return null
                    val page = backend.state.pageOwner(version.pageId)?.pages?.firstOrNull { it.id == version.pageId } ?: return null
                    PageSpec(page.width, page.height, page.unit, version.content.deepCopy())
                }
                else -> null
            }
        } ?: return null
        val (w, h) = pixelSize(spec, 300, side)
        return encode(renderImage(call, spec, w, h), "jpeg")
    }

    companion object {
        fun parseColor(text: String?, default: Color): Color {
            val hex = text?.trim()?.removePrefix("#") ?: return default
            return try {
                when (hex.length) {
                    3 -> Color(Integer.parseInt(hex.map { "$it$it" }.joinToString(""), 16))
                    6 -> Color(Integer.parseInt(hex, 16))
                    8 -> Color(java.lang.Long.parseLong(hex, 16).toInt(), true)
                    else -> default
                }
            } catch (t: Throwable) {
                default
            }
        }

        /** Greedy word wrap to [maxWidth], measured by [measure]; newlines break lines. */
        fun wrap(text: String, maxWidth: Double, measure: (String) -> Double): List<String> {
            val lines = ArrayList<String>()
            for (paragraph in text.split('\n')) {
                var line = ""
                for (word in paragraph.split(' ')) {
                    val candidate = if (line.isEmpty()) word else "$line $word"
                    if (line.isNotEmpty() && measure(candidate) > maxWidth) {
                        lines += line
                        line = word
                    } else line = candidate
                }
                lines += line
            }
            return lines
        }

        /** Parses SVG path data with absolute or relative M, L, H, V, C, Q, Z commands. */
        fun svgPath(data: String): Path2D.Double {
            val path = Path2D.Double()
            val tokens = Regex("[MmLlHhVvCcQqZz]|-?\\d*\\.?\\d+(?:e-?\\d+)?").findAll(data).map { it.value }.toList()
            var i = 0
            var command = 'M'
            var cx = 0.0
            var cy = 0.0
            fun number(): Double = tokens[i++].toDouble()
            while (i < tokens.size) {
                val token = tokens[i]
                if (token[0].isLetter()) {
                    command = token[0]
                    i++
                    if (command == 'Z' || command == 'z') {
                        path.closePath()
                        continue
                    }
                }
                if (i >= tokens.size || tokens[i][0].isLetter()) continue
                val relative = command.isLowerCase()
                val ox = if (relative) cx else 0.0
                val oy = if (relative) cy else 0.0
                when (command.uppercaseChar()) {
                    'M' -> {
                        cx = ox + number(); cy = oy + number(); path.moveTo(cx, cy)
                        command = if (relative) 'l' else 'L'
                    }
                    'L' -> { cx = ox + number(); cy = oy + number(); path.lineTo(cx, cy) }
                    'H' -> { cx = ox + number(); path.lineTo(cx, cy) }
                    'V' -> { cy = oy + number(); path.lineTo(cx, cy) }
                    'C' -> {
                        val x1 = ox + number(); val y1 = oy + number(); val x2 = ox + number(); val y2 = oy + number()
                        cx = ox + number(); cy = oy + number(); path.curveTo(x1, y1, x2, y2, cx, cy)
                    }
                    'Q' -> {
                        val x1 = ox + number(); val y1 = oy + number()
                        cx = ox + number(); cy = oy + number(); path.quadTo(x1, y1, cx, cy)
                    }
                    else -> i++
                }
            }
            return path
        }
    }
}

/** Fonts of this machine (from `fc-list`, else the usual font folders), as a Google Fonts-style catalogue. */
class FontCatalogue {
    class FontFile(val family: String, val variant: String, val file: File, val category: String)

    val files: List<FontFile> by lazy { load() }

    fun families(): Map<String, List<FontFile>> = files.groupBy { it.family }.toSortedMap()

    fun fileFor(family: String, variant: String): File? {
        val candidates = files.filter { it.family.equals(family, ignoreCase = true) }
        return (candidates.firstOrNull { it.variant == variant } ?: candidates.firstOrNull { it.variant == "regular" } ?: candidates.firstOrNull())?.file
    }

    private fun load(): List<FontFile> {
        val entries = ArrayList<Triple<File, String, String>>()
        try {
            val process = ProcessBuilder("fc-list", "--format", "%{file}|%{family}|%{style}\\n").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor()
            for (line in output.lines()) {
                val parts = line.split('|')
                if (parts.size < 3) continue
                val file = File(parts[0])
                if (file.extension.lowercase() !in setOf("ttf", "otf")) continue
                // fc-list lists the plainest name first and the full name last
                entries += Triple(file, parts[1].split(',').last().trim(), parts[2].split(',').last().trim())
            }
        } catch (t: Throwable) {
        }
        if (entries.isEmpty()) {
            listOf(File("/usr/share/fonts"), File("/usr/local/share/fonts"), File(System.getProperty("user.home"), ".fonts")).filter { it.isDirectory }.forEach { dir ->
                dir.walk().filter { it.isFile && it.extension.lowercase() in setOf("ttf", "otf") }.forEach { file ->
                    try {
                        val font = Font.createFont(Font.TRUETYPE_FONT, file)
                        entries += Triple(file, font.family, font.fontName.removePrefix(font.family).trim().ifEmpty { "Regular" })
                    } catch (t: Throwable) {
                    }
                }
            }
        }
        return entries.map { (file, family, style) ->
            val lower = style.lowercase()
            val weight = when {
                "extralight" in lower || "extra light" in lower -> "200"
                "light" in lower -> "300"
                "semibold" in lower || "semi bold" in lower -> "600"
                "extrabold" in lower || "extra bold" in lower -> "800"
                "bold" in lower -> "700"
                "black" in lower -> "900"
                else -> ""
            }
            val italic = "italic" in lower || "oblique" in lower
            val variant = when {
                weight.isEmpty() && italic -> "italic"
                weight.isEmpty() -> "regular"
                else -> weight + if (italic) "italic" else ""
            }
            val category = when {
                "mono" in family.lowercase() -> "monospace"
                "serif" in family.lowercase() && "sans" !in family.lowercase() -> "serif"
                else -> "sans-serif"
            }
            FontFile(family, variant, file, category)
        }.distinctBy { it.family to it.variant }
    }
}
