package helpers

import java.util.Locale

/** This number of seconds as a text with two decimals, in the user's language ("12.34") */
fun Double.formatSeconds(): String = String.format(Locale.getDefault(), "%.2f", this)
