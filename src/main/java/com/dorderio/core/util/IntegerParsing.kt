package com.dorderio.core.util

/**
 * This text as a whole number, or null when it is none: decimal ("12", "-3"), or hexadecimal after
 * "#" or "0x" (a colour such as "#FF8800").
 */
fun String.toIntegerOrNull(): Int? {
    val text = trim()
    val hex = when {
        text.startsWith("#") -> text.substring(1)
        text.startsWith("0x", ignoreCase = true) -> text.substring(2)
        else -> return text.toIntOrNull()
    }
    return hex.toLongOrNull(16)?.takeIf { it <= 0xFFFFFFFFL }?.toInt()
}
