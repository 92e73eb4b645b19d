package analytics

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View

/**
 * The app's analytics: a local implementation with no outside analytics service. Each event,
 * screen, action and user attribute becomes one line in the app's log ([logging.log], info level)
 * with its parameters, and the most recent events are kept in memory ([recentEvents]) for the
 * debug screens and for tests.
 */
object Analytics {

    /** How many recent events [recentEvents] keeps. */
    private const val RECENT_EVENTS = 100

    /** An event as recorded: its name and parameters, and when it was recorded. */
    data class Event(val name: String, val params: Map<String, String>, val timeMillis: Long)

    private val recent = ArrayDeque<Event>()

    private val lastLoggedAt = mutableMapOf<String, Long>()

    /** The identifier of the signed-in user the events are attributed to, if any. */
    var userId: String? = null
        private set

    private var disabled = false

    /** The most recent events, oldest first. */
    val recentEvents: List<Event>
        get() = synchronized(recent) { recent.toList() }

    /**
     * This recorder, or null while recording is disabled, for callers that log through the
     * "firebase" handle when there is one.
     */
    val firebase: Analytics?
        get() = if (disabled) null else this

    /** Starts recording; events are recorded from then on until [setDisabled] turns it off. */
    fun initialize(context: Context) {
        disabled = false
        logging.log(Log.INFO, "Analytics initialised for ${context.packageName}")
    }

    fun isDisabled(): Boolean = disabled

    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
    }

    fun setUserId(userId: String?) {
        this.userId = userId?.takeIf { it.isNotEmpty() }
        logging.log(Log.INFO, "Analytics user: ${this.userId}")
    }

    /** Records the event [name] with [params] (values in their string form, nulls left out). */
    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<String, Any?>? = null) {
        if (disabled) return

        val values = params.orEmpty().mapNotNull { (key, value) -> value?.let { key to it.toString() } }.toMap()
        val event = Event(name, values, System.currentTimeMillis())

        synchronized(recent) {
            recent.addLast(event)
            while (recent.size > RECENT_EVENTS) recent.removeFirst()
        }

        logging.log(Log.INFO, if (values.isEmpty()) "Event: $name" else "Event: $name $values")
    }

    /** Records the event [name] with the values of [params] as its parameters. */
    fun logEvent(name: String, params: Bundle) =
        logEvent(name, params.keySet().associateWith { params.get(it) })

    /** Records the event [name] with the one parameter [param]. */
    fun logEvent(name: String, param: Pair<String, Any?>) = logEvent(name, mapOf(param))

    /** Records the event [name]; [color] is how debug consoles highlight it. */
    fun logEvent(name: String, color: String) = logEvent(name, mapOf("color" to color))

    fun logSimpleEvent(name: String) = logEvent(name)

    fun logEventWithParams(name: String, params: Map<String, Any?>?) = logEvent(name, params)

    fun event(name: String, params: Map<String, Any?>? = null) = logEvent(name, params)

    fun sendEvent(name: String, params: Map<String, Any?>? = null) = logEvent(name, params)

    fun onEvent(name: String, params: Map<String, Any?>? = null) = logEvent(name, params)

    fun track(name: String, params: Map<String, Any?>? = null) = logEvent(name, params)

    fun trackEvent(name: String, params: Map<String, Any?>? = null) = logEvent(name, params)

    fun trackSwipe(name: String, params: Map<String, Any?>? = null) = logEvent(name, params)

    /**
     * Records the event [name] unless the same event was recorded less than [debounceMillis]
     * ago, so that repeated triggers (a redirect handled twice) count once.
     */
    fun logEventWithDebounce(name: String, params: Map<String, Any?>? = null, debounceMillis: Long = 1000L) {
        val now = SystemClock.elapsedRealtime()
        val record = synchronized(lastLoggedAt) {
            val last = lastLoggedAt[name]
            (!disabled && (last == null || now - last >= debounceMillis)).also { if (it) lastLoggedAt[name] = now }
        }

        if (record)
            logEvent(name, params)
    }

    /** Records [name] as done from the screen or flow [from]. */
    fun trackFrom(name: String, from: String?) = logEvent(name, mapOf("from" to from))

    /** Records that the offer of [type] was shown for [reason]. */
    fun trackOffer(type: String, reason: String?) = logEvent("Offer shown", mapOf("type" to type, "reason" to reason))

    /** Records that the screen [name] was opened, for [reason] when given. */
    fun trackScreen(name: String, reason: String? = null) = logEvent("Screen $name", mapOf("reason" to reason))

    fun logScreen(name: String) = trackScreen(name)

    /** Records a user action (a tap, a drag, a field edited). */
    fun logAction(name: String) = logEvent("Action $name")

    /** Records that [itemId] was shared to [method]. */
    fun share(itemId: String?, method: String) = logEvent("Share", mapOf("item_id" to itemId, "method" to method))

    /** Records that the user attribute [name] was set to [value]. */
    fun onUserAttributeSet(name: String, value: Map<String, Any?>) = logEvent("User attribute $name", value)

    /** Records an error worth counting (not a crash: those go through logging). */
    fun logError(message: String) = logEvent("Error", mapOf("message" to message))

    /** Writes [message] to the log; [color] is how debug consoles highlight the line. */
    @JvmOverloads
    fun log(message: String, color: String? = null) {
        if (!disabled) logging.log(Log.INFO, if (color != null) "[$color] $message" else message)
    }

    fun logColored(message: String, color: String?) = log(message, color)

    /**
     * The Java call shape `trackEvent(INSTANCE, name, a, b, mask)` of an event without
     * parameters; the flags and mask only tell which defaults the call took.
     */
    @JvmStatic
    fun trackEvent(analytics: Analytics, name: String, flag: Boolean, otherFlag: Boolean, mask: Int) =
        analytics.logEvent(name)

    /**
     * The Java call shape `trackEvent(INSTANCE, name, params, a, b, mask)`; [params] is a map of
     * parameters or a single key-value pair.
     */
    @JvmStatic
    fun trackEvent(analytics: Analytics, name: String, params: Any?, flag: Boolean, otherFlag: Boolean, mask: Int) =
        analytics.logEvent(name, paramsFrom(params))

    /** The Java call shape `trackEvent$default(INSTANCE, name, params, a, b, mask)`. */
    @JvmStatic
    @JvmName("trackEvent\$default")
    fun trackEventWithDefaults(analytics: Analytics, name: String, params: Any?, flag: Boolean, otherFlag: Boolean, mask: Int) =
        analytics.logEvent(name, paramsFrom(params))

    /** The Java call shape `sendAnalyticsEvent$default(INSTANCE, name, params, a, b, mask)`. */
    @JvmStatic
    @JvmName("sendAnalyticsEvent\$default")
    fun sendAnalyticsEventWithDefaults(analytics: Analytics, name: String, params: Any?, flag: Boolean, otherFlag: Boolean, mask: Int) =
        analytics.logEvent(name, paramsFrom(params))

    private fun paramsFrom(params: Any?): Map<String, Any?>? = when (params) {
        null -> null
        is Map<*, *> -> params.entries.associate { (key, value) -> key.toString() to value }
        is Pair<*, *> -> mapOf(params.first.toString() to params.second)
        is Bundle -> params.keySet().associateWith { params.get(it) }
        else -> mapOf("value" to params)
    }
}

/** The parameters of an event with the one parameter [key] = [value]. */
fun eventParamsOf(key: String, value: String?): Map<String, String?> = mapOf(key to value)

/** An event parameter, as a one-entry parameter map. */
object EventParam {
    @JvmStatic
    fun of(key: String, value: String?): Map<String, String?> = eventParamsOf(key, value)
}

/** Records the event [name] through [Analytics]. */
fun logEvent(name: String) = Analytics.logEvent(name)

/** Records a user action through [Analytics]. */
fun logAction(name: String) = Analytics.logAction(name)

/** Records that the user interacted with [view] (by its id name when it has one). */
fun logView(view: View) = Analytics.logAction("View ${view.idName()}")

/** Records a tap on this view. */
fun View.logTap() = Analytics.logAction("Tap ${idName()}")

private fun View.idName(): String = if (id == View.NO_ID) javaClass.simpleName else try {
    resources.getResourceEntryName(id)
} catch (e: Exception) {
    id.toString()
}
