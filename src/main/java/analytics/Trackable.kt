package analytics

import com.dorderio.app.utilities.Iab

/**
 * A screen whose events and store products are tracked under its source: events go to [Analytics]
 * with the screen's name, and a billing screen ([Iab]) sells its products under ids that carry its
 * tracking source ([Iab.tracked]).
 */
interface Trackable {

    /** The name the screen's events are tracked under. */
    val trackingScreenName: String
        get() = javaClass.simpleName

    /** This product id as the screen sells it: with its tracking source on a billing screen, else as it is. */
    val String.tracked: String
        get() {
            val screen = this@Trackable as? Iab ?: return this
            return with(screen) { this@tracked.tracked() }
        }

    /** Tracks the event [name] as one of this screen's. */
    fun trackEvent(name: String) = Analytics.trackEvent(name, mapOf("screen" to trackingScreenName))
}
