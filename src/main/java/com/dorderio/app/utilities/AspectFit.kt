package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import kotlin.math.min

/**
 * The largest size with this size's aspect ratio that fits inside [container] (scaled up or down);
 * 0 x 0 for a size without area.
 */
fun Size.calcAspectFitSize(container: Size): Size {
    if (width <= 0f || height <= 0f)
        return Size(0f, 0f)
    val scale = min(container.width / width, container.height / height)
    return Size(width * scale, height * scale)
}

/** The largest size with [size]'s aspect ratio that fits inside [container]; see [Size.calcAspectFitSize]. */
@JvmName("calcAspectFitSizeOf")
fun calcAspectFitSize(size: Size, container: Size): Size = size.calcAspectFitSize(container)
