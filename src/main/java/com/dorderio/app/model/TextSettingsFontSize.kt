package com.dorderio.app.model

/** The size of the text in the design's units; see [TextSettings.textSize]. */
val TextSettings.fontSize: Float
    get() = textSize
