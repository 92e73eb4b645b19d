package com.dorderio.core.util

import com.squareup.picasso.RequestCreator

/**
 * Scales the image down to [width] pixels wide when that is given (more than 0), else to [height]
 * pixels high, keeping its shape; with neither the image is loaded as it is.
 */
fun RequestCreator.adjustForOrientation(width: Int, height: Int): RequestCreator =
    when {
        width > 0 -> resize(width, 0).onlyScaleDown()
        height > 0 -> resize(0, height).onlyScaleDown()
        else -> this
    }
