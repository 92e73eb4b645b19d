package helpers

import common.defaultPrefs
import common.getInt
import w.Attribution

/** How many sessions of the app have started on this device; see [Attribution.onSessionStart]. */
val appLaunches: Int
    get() = defaultPrefs().getInt(Attribution.SESSIONS_KEY)
