package w

import analytics.Analytics
import android.content.Context
import common.defaultPrefs
import common.getLong
import common.put

/**
 * The user's session in the app: when it started (0 while none runs), kept in the preferences so
 * that a session outlives the process; its end is reported with how long it lasted.
 */
object SessionTracker {
    private const val SESSION_START_KEY = "prefsKeySessionStartTime"

    /** When the running session started, in milliseconds since 1970; 0 while none runs. */
    fun startTime(): Long = defaultPrefs().getLong(SESSION_START_KEY)

    /** Notes that a session started at [time]. */
    fun setStartTime(time: Long) {
        defaultPrefs().put(SESSION_START_KEY, time)
    }

    /**
     * Ends the running session, reporting how long it lasted; [toBackground] when the app went to
     * the background (rather than a new session replacing it). Nothing happens while none runs.
     */
    fun endSession(@Suppress("UNUSED_PARAMETER") context: Context, toBackground: Boolean) {
        val start = startTime()
        if (start <= 0L)
            return
        val seconds = (System.currentTimeMillis() - start).coerceAtLeast(0L) / 1000
        Analytics.trackEvent("_session.stop", mapOf("length" to seconds, "background" to toBackground))
        setStartTime(0L)
    }
}
