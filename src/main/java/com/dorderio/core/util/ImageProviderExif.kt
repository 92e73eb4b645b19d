package com.dorderio.core.util

import java.io.InputStream
import java.text.ParseException

/**
 * Reads the orientation, flips and size of [info] from the EXIF data in [input]
 * ([ImageProvider.Companion.readExif]); returns the parse failure, or null.
 */
fun ImageProvider.Companion.readExif(info: ImageProvider.Companion.ImageInfo, input: InputStream): ParseException? =
    info.readExif(input)
