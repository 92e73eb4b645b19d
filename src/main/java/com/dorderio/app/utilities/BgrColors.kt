@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

// Colors as the brand kit and the web editor keep them: 0xBBGGRR, blue in the high byte and no
// alpha (see BrandKitColor), while Android's are 0xAARRGGBB.

/** This Android color (0xAARRGGBB) as the brand kit keeps colors, 0xBBGGRR; the alpha is dropped. */
fun Int.toBgrInt(): Int = ((this and 0xFF) shl 16) or (this and 0xFF00) or ((this shr 16) and 0xFF)

/** This Android color as the brand kit keeps colors; see [Int.toBgrInt]. */
val Int.toBgrInt: Int
    @JvmName("toBgrIntValue") get() = toBgrInt()

/** The Android color [color] as the brand kit keeps colors; see [Int.toBgrInt]. */
@JvmName("toBgrIntOf")
fun toBgrInt(color: Int): Int = color.toBgrInt()
