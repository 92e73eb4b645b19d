package util

import java.util.Locale

private const val MINUTE_MS = 60_000L
private const val HOUR_MS = 3_600_000L

/**
 * This duration (in milliseconds) as a clock shows it: "h:mm:ss" when [referenceTime] reaches an
 * hour, "m:ss" when it reaches a minute ("4:59" for 299 000), else whole seconds ("42"). Giving
 * all times of one countdown the same [referenceTime] keeps them in one form. A negative duration
 * counts as 0.
 */
fun Long.formatTime(referenceTime: Long = this): String {
    val seconds = coerceAtLeast(0L) / 1000
    return when {
        referenceTime >= HOUR_MS ->
            String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        referenceTime >= MINUTE_MS ->
            String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
        else -> seconds.toString()
    }
}

/** [millis] as a clock shows it; see [Long.formatTime]. */
@JvmName("formatMillis")
fun formatTime(millis: Long, referenceTime: Long): String = millis.formatTime(referenceTime)
