@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

/**
 * The first whole number written in [text] ("12" in "P12D", 3 in "vv3"); null when it holds no
 * digits or the number is out of Int's range.
 */
fun extractInt(text: String?): Int? =
    text?.let { Regex("[0-9]+").find(it)?.value?.toIntOrNull() }
