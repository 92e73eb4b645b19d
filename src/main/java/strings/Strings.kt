package strings

/*
 * Small text helpers of the push notifications' handling.
 */

/**
 * This text cut to at most [maxLength] characters, with an ellipsis in place of the rest, so that
 * a long value (a notification's attributes in the log) stays short.
 */
fun String.limitLength(maxLength: Int): String =
    if (length <= maxLength) this else take(maxLength.coerceAtLeast(0)) + "…"

/**
 * This text with [prefix] at its start replaced by [replacement] ("/promo" with "/" and "" gives
 * "promo"); unchanged when it does not start with [prefix].
 */
fun String.replaceLeading(prefix: String, replacement: String): String =
    if (startsWith(prefix)) replacement + substring(prefix.length) else this

/** True when [input] as a whole matches this pattern: [Regex.matches] as an extension. */
fun Regex.matchesEntirely(input: CharSequence): Boolean = matches(input)
