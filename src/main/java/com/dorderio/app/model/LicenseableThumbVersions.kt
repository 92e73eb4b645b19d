package com.dorderio.app.model

/**
 * The rendition to show as a thumbnail of [size]: the smallest that covers it, else the largest;
 * without a size, as [Licenseable.getBestThumbVersion] picks for a small layout. Null without
 * renditions of positive size.
 */
fun Licenseable.getBestThumbVersion(size: Size?): Licenseable.LicenseableVersion? {
    if (size == null || size.width <= 0f || size.height <= 0f)
        return getBestThumbVersion(false)
    val sized = versions.orEmpty().filter { it.width > 0f && it.height > 0f }.sortedBy { it.width * it.height }
    return sized.firstOrNull { it.width >= size.width && it.height >= size.height } ?: sized.lastOrNull()
}
