@file:JvmName("NumberFormatsKt")

package helpers

import com.dorderio.app.utilities.userLocale
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import kotlin.math.roundToInt

/**
 * [number] written for the app's language: digits grouped, at most two decimals and no trailing
 * zeros (1234.5 is "1,234.5" in English, "1.234,5" in German).
 */
fun formatNumber(number: Number): String = numberFormat().format(number)

/** This number written for the app's language; see [formatNumber]. */
@JvmName("formatNumberOf")
fun Number.formatNumber(): String = numberFormat().format(this)

/** This number written for the app's language; see [formatNumber]. */
val Number.formatted: String
    get() = numberFormat().format(this)

/** This percentage rounded to a whole number. */
fun Number.roundPercent(): Int = toDouble().roundToInt()

/** The decimal symbols (separators, minus and percent signs) of the app's language. */
val decimalFormatSymbols: DecimalFormatSymbols
    get() = DecimalFormatSymbols.getInstance(userLocale)

/** The decimal symbols (separators, minus and percent signs) of the app's language. */
fun decimalFormatSymbols(): DecimalFormatSymbols = decimalFormatSymbols

private fun numberFormat(): NumberFormat = NumberFormat.getNumberInstance(userLocale).apply {
    maximumFractionDigits = 2
    isGroupingUsed = true
}
