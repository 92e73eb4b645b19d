package com.dorderio.app.utilities

import com.pixplicity.sharp.Sharp

/** This SVG document drawn, or null (logged) when it can't be read; see [loadSvgPicture]. */
fun Sharp.loadSvg(): SvgPicture? = loadSvgPicture(this)
