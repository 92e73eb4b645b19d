package com.dorderio.app.utilities

import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpDrawable
import com.pixplicity.sharp.SharpPicture
import logging.logException
import svg.SvgSource

/** This SVG document drawn; null, logged, when it can't be read or drawn. */
fun Sharp.safeSharpPicture(): SharpPicture? = try {
    sharpPicture
} catch (t: Throwable) {
    logException(5, t)
    null
}

/** The SVG document [source] drawn; null, logged, when it can't be read or drawn. */
fun svgFromSource(source: SvgSource): SharpPicture? = Sharp.loadString(source.svg).safeSharpPicture()

/** This drawn SVG document as a drawable, to show or to use as a sticker. */
fun SharpPicture.toDrawable(): SharpDrawable = createDrawable()
