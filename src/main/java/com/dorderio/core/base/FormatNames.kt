package com.dorderio.core.base

import java.util.Locale

/**
 * The measure [unit] of a format ("px", "in", "mm", "cm" or "pt") in words, so that formats can be
 * searched by it ("inches"); another unit as it is, "" for none.
 */
fun unitName(unit: String?): String = when (unit?.lowercase(Locale.US)) {
    "px" -> "pixels"
    "in" -> "inches"
    "mm" -> "millimetres"
    "cm" -> "centimetres"
    "pt" -> "points"
    else -> unit.orEmpty()
}

/** The kind of a format ("social_media") in words ("social media"), so that formats can be searched by it; "" for none */
fun typeName(type: String?): String = type?.replace('_', ' ')?.replace('-', ' ').orEmpty()
