package helpers

import java.util.Date
import java.util.Locale

// Times of a video or an animation as the time pickers show and read them: minutes, seconds and
// tenths ("1:05.3"), with the hours in front ("1:02:05.3") once the times of the picker reach an
// hour.

private const val HOUR_MS = 3_600_000L

/**
 * This time (in milliseconds) as the time pickers show it, "m:ss.t"; "h:mm:ss.t" when
 * [referenceTime] (the longest time of the picker, this time by default) reaches an hour, so that
 * all times of one picker have the same form. A negative time counts as 0.
 */
fun Long.millsToFormattedTime(referenceTime: Long = this): String {
    val tenths = coerceAtLeast(0L) / 100
    val hours = tenths / 36_000
    val minutes = tenths / 600 % 60
    val seconds = tenths / 10 % 60
    val tenth = tenths % 10
    return if (referenceTime >= HOUR_MS)
        String.format(Locale.ROOT, "%d:%02d:%02d.%d", hours, minutes, seconds, tenth)
    else
        String.format(Locale.ROOT, "%d:%02d.%d", hours * 60 + minutes, seconds, tenth)
}

/**
 * This text read as a time of the time pickers ("h:mm:ss.t", "m:ss.t", "s.t" or whole seconds),
 * as the moment that many milliseconds after 1970; null when it isn't one.
 */
fun String.timeToMillisOrNull(): Date? {
    val parts = trim().split(':')
    if (parts.isEmpty() || parts.size > 3 || parts.any { it.isEmpty() })
        return null
    val seconds = parts.last().toDoubleOrNull()?.takeIf { it >= 0.0 } ?: return null
    val wholeUnits = parts.dropLast(1).map { it.toLongOrNull()?.takeIf { unit -> unit >= 0L } ?: return null }
    val minutes = wholeUnits.fold(0L) { total, unit -> total * 60 + unit }
    return Date(minutes * 60_000L + Math.round(seconds * 1000.0))
}
