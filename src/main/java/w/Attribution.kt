package w

import analytics.Analytics
import android.app.Activity
import common.defaultPrefs
import common.getInt
import common.put

/**
 * Where the user's sessions come from: each session start is counted ([helpers.appLaunches] reads
 * the count), the first one is reported as the app's first opening, with the screen it opened on.
 */
object Attribution {
    /** The default-preferences key of the number of sessions started. */
    const val SESSIONS_KEY = "prefsKeyAppLaunches"

    fun onSessionStart(activity: Activity) {
        val launches = defaultPrefs().getInt(SESSIONS_KEY) + 1
        defaultPrefs().put(SESSIONS_KEY, launches)
        if (launches == 1)
            Analytics.trackEvent("first_open", mapOf("screen" to activity.javaClass.simpleName))
    }
}
