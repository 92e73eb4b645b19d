package c0

import helpers.startedCount

/** How many of the app's screens are open (started) now; see [helpers.startedCount]. */
object ActivityCounter {
    val count: Int
        get() = startedCount
}
