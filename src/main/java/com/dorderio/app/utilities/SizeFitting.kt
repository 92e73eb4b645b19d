package com.dorderio.app.utilities

import com.dorderio.app.model.Size

/**
 * [size] scaled to fit inside [bounds] with its proportions kept, and made at most [maxScale]
 * times as large as it is (1 keeps a small size from growing). An empty size stays empty.
 */
fun fitSize(size: Size, bounds: Size, maxScale: Float = Float.MAX_VALUE): Size {
    if (size.width <= 0f || size.height <= 0f)
        return Size(0f, 0f)
    val scale = minOf(bounds.width / size.width, bounds.height / size.height, maxScale)
    return Size(size.width * scale, size.height * scale)
}
