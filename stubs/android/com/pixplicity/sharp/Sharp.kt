// Stand-in for Sharp (com.pixplicity.sharp, not served): loads an SVG document from a file or a
// string and draws it into an android.graphics.Picture, which it also hands out as a drawable. The
// SVG support is the common static subset: svg/g/use/defs, path (all commands), rect, circle,
// ellipse, line, polyline, polygon, text; fill/stroke with colours, opacity and linear/radial
// gradients; presentation attributes and style=""; transforms; viewBox.
package com.pixplicity.sharp

import java.io.File

/** The SVG source could not be read or is not an SVG document. */
class SvgParseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class Sharp private constructor(private val read: () -> String) {

    /** The document parsed and drawn; throws [SvgParseException] when it is not a readable SVG. */
    val sharpPicture: SharpPicture
        get() {
            val source = try {
                read()
            } catch (e: Exception) {
                throw SvgParseException("Cannot read the SVG source", e)
            }
            return SvgRenderer(SvgDocument.parse(source)).render()
        }

    /** The drawn document as a drawable. */
    val drawable: SharpDrawable
        get() = sharpPicture.createDrawable()

    companion object {
        @JvmStatic
        fun loadFile(file: File): Sharp = Sharp { file.readText() }

        @JvmStatic
        fun loadString(svg: String): Sharp = Sharp { svg }
    }
}
