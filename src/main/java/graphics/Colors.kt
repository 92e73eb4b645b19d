@file:JvmName("ViewUtilsKt")
@file:JvmMultifileClass

package graphics

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/** [color] with its alpha replaced by [alpha] (0 to 255). */
@ColorInt
fun withAlpha(@ColorInt color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha.coerceIn(0, 255))

/** This colour with its alpha replaced by [alpha] (0 to 255). */
@ColorInt
@JvmName("withAlphaOf")
fun @receiver:ColorInt Int.withAlpha(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha.coerceIn(0, 255))

/** The relative luminance of [color], from 0 (black) to 1 (white). */
fun luminance(@ColorInt color: Int): Double = ColorUtils.calculateLuminance(color)

/** Whether [color] is light, so that dark text and icons read on it. */
fun isLightColor(@ColorInt color: Int): Boolean = luminance(color) > 0.5

/** Whether this colour is light, so that dark text and icons read on it. */
@JvmName("isLightColorOf")
fun @receiver:ColorInt Int.isLightColor(): Boolean = luminance(this) > 0.5

/** Whether this colour is light, so that dark text and icons read on it. */
val @receiver:ColorInt Int.isLight: Boolean
    get() = luminance(this) > 0.5

/**
 * The colour [text] names: `#RRGGBB`, `#AARRGGBB` or one of the names [Color.parseColor] knows,
 * else the hex digits of [parseColorDigits]; null when it is none of these.
 */
@ColorInt
fun parseColor(text: String?): Int? {
    val trimmed = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null

    return try {
        Color.parseColor(trimmed)
    } catch (e: IllegalArgumentException) {
        parseColorDigits(trimmed, 3)
    }
}

/** The colour this text names, as [parseColor] reads it, or null. */
@ColorInt
@JvmName("parseColorOf")
fun String.parseColor(): Int? = parseColor(this)

/**
 * The colour written as hex digits in [text] (a leading `#` is allowed), when there are at least
 * [minDigits]: `RGB` and `ARGB` stand for doubled digits, `RRGGBB` is opaque and `AARRGGBB` carries
 * its alpha. Null for any other text.
 */
@ColorInt
fun parseColorDigits(text: String?, minDigits: Int): Int? {
    val digits = text?.trim()?.removePrefix("#") ?: return null

    if (digits.length < minDigits || digits.any { Character.digit(it, 16) < 0 })
        return null

    return when (digits.length) {
        3 -> (0xFF000000 or digits.doubled().toLong(16)).toInt()
        4 -> digits.doubled().toLong(16).toInt()
        6 -> (0xFF000000 or digits.toLong(16)).toInt()
        8 -> digits.toLong(16).toInt()
        else -> null
    }
}

private fun String.doubled(): String = map { "$it$it" }.joinToString("")
