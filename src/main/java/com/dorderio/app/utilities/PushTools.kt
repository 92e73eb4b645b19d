/*
 * Adapts incoming push messages that carry a Pinpoint-style data layout into the notification keys
 * that Firebase Cloud Messaging reads, and reports receive and open events to analytics.
 * withNotification is the entry point: it reads the message extras and classifies them with
 * EventSourceType. It then launches a coroutine that checks the opt-out state and tracks a
 * received event, copies title, body, deep link and styling into "gcm.n.*" keys, and builds a new
 * RemoteMessage. getPinpointString is the shared lookup for the Pinpoint keys, and
 * areNotificationsEnabled keeps its latest answer in notificationsEnabled.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.dorderio.app.model.EventSourceType
import com.dorderio.app.utilities.getFirebaseToken as pushToken
import com.dorderio.core.base.defaultMessageRecipient
import helpers.startedCount as runningActivityCount
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.ioDispatcher as backgroundDispatcher
import com.dorderio.core.util.scopeOf as coroutineScopeOf
import com.dorderio.core.util.isUrl as isWebUrl
import com.dorderio.core.util.nullIfEmpty as nonEmptyOrNull
import androidx.core.net.toUri as parseUri
import kotlinx.coroutines.withContext as withDispatcher
import com.google.firebase.messaging.NotificationParams
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import analytics.Analytics.trackEvent
import analytics.Analytics.trackEvent as trackEventAndWait
import strings.limitLength
import strings.matchesEntirely
import strings.replaceLeading

/**
 * Holds the last result of areNotificationsEnabled; it stays null until that function has finished
 * at least once.
 */
var notificationsEnabled: Boolean? = null
    private set

/**
 * Queries the notification manager on the background dispatcher and updates notificationsEnabled
 * as a side effect before returning.
 */
suspend fun Context.areNotificationsEnabled(): Boolean =
    withDispatcher(backgroundDispatcher()) {

        NotificationManagerCompat.from(this@areNotificationsEnabled).areNotificationsEnabled().also { notificationsEnabled = it }
    } == true

/**
 * Accepts any lowercase scheme followed by "://" and at least one more character, so custom app
 * schemes count as already having a scheme.
 */
private val urlRegex by lazy { "[a-z]+://.+".toRegex() }

val RemoteMessage.largeIconUrl: String?
    get() = toIntent().extras?.getPinpointString("pinpoint.notification.imageIconUrl")?.nonEmptyOrNull()

val RemoteMessage.smallIconUrl: String?
    get() = toIntent().extras?.getPinpointString("pinpoint.notification.imageSmallIconUrl")?.nonEmptyOrNull()

/** Looks the key up as given, then without its "pinpoint.notification." / "pinpoint." prefix. */
private fun Bundle.getPinpointString(key: String) = getString(key) ?:
    getString(key.removePrefix("pinpoint.notification.").removePrefix("pinpoint."))

/**
 * Only the exact string "1" marks a push as silent; "true" or any other value does not.
 */
fun RemoteMessage.isSilent() = toIntent().extras?.getPinpointString("pinpoint.notification.silentPush") == "1"

/**
 * An intent without extras tracks nothing; otherwise the same type and parser used on receipt name
 * and fill the opened event.
 */
fun trackPushOpened(data: Intent) {
    data.extras?.let {
        val type = EventSourceType.fromBundle(it)
        val parsed = type.attributeParser().parse(it)
        trackEvent(type.openedEventName(), parsed)
    }
}

/**
 * Returns a rebuilt message only when a sender is present, the payload is not already a plain FCM
 * notification, and a title or body exists; every other path returns this unchanged.
 */
fun RemoteMessage.withNotification(context: Context): RemoteMessage {
    // The app counts as foreground when at least one activity is running at the time of receipt.
    val isAppInForeground = runningActivityCount() > 0

    val extras = toIntent().extras

    @Suppress("SuspiciousBracketUsage")
    if (extras == null) {
        ErrorReporter.logWarning("Push notification received without payload: $messageId")
        return this
    }

    ErrorReporter.log("Push notification received with payload: ${toIntent().extras}")

    val type = EventSourceType.fromBundle(extras)
    val parsed = type.attributeParser().parse(extras)

    // The campaign value is copied only when the extras lack "campaign" and the parsed attributes
    // contain the type's id key; the value stored is the one under the campaign key.
    if (!extras.containsKey("campaign") && type.idKey() in parsed)
        extras.putString("campaign", parsed[type.campaignKey()])

    parsed["isAppInForeground"] = isAppInForeground.toString()

    // The launched coroutine runs independently of the rest of this method, so the rebuilt message
    // can be returned before the received event is tracked or isOptedOut is added to parsed.
    coroutineScopeOf(context).launch {
        if (!context.areNotificationsEnabled())
            parsed["isOptedOut"] = "true"

        val sourceName = if (isAppInForeground) type.foregroundReceivedEventName() else type.backgroundReceivedEventName()

        when (type) {
            EventSourceType.CAMPAIGN, EventSourceType.JOURNEY ->
                ErrorReporter.log(
                    "Push notification received is a Pinpoint $type with attributes: {${
                        parsed.entries.joinToString(transform = Map.Entry<String, String>::formatAttribute).limitLength(2)
                    }}"
                )
            // Unknown payloads are still tracked below; only the log line differs.
            EventSourceType.UNKNOWN ->
                ErrorReporter.log("Push notification received is not following Pinpoint structure, ignoring all Pinpoint logic including deep link handling and falling back to generic payload handling if there is any")
        }.let { /* Ensure exhaustive "when-statement" */ }

        trackEventAndWait(sourceName, parsed)
    }

    @Suppress("SuspiciousBracketUsage")
    if (from == null) {
        ErrorReporter.report(Exception("Push notification has no sender: $extras"))
        return this
    }
    else if (type == EventSourceType.UNKNOWN && NotificationParams.isNotification(extras)) {
        ErrorReporter.report(Exception("Push notification already has all data required by FCM: $extras"))
        return this
    }
    else {
        // The recipient is "google.to" if present, else the push token, else the default
        // recipient.
        val to = extras.getString("google.to", pushToken() ?: defaultMessageRecipient())
        val icon = extras.getPinpointString("pinpoint.notification.icon")
        val imageUrl = extras.getPinpointString("pinpoint.notification.imageUrl")
        val channelId = extras.getPinpointString("pinpoint.notification.channelId")
        val channelName = extras.getPinpointString("pinpoint.notification.channelName")

        val title = extras.getPinpointString("pinpoint.notification.title")
        // Falls back to the plain "message" extra when no Pinpoint body exists.
        val body = extras.getPinpointString("pinpoint.notification.body") ?: extras.getString("message")

        val ticker = extras.getPinpointString("pinpoint.notification.ticker")
        val color = extras.getPinpointString("pinpoint.notification.color")
        val vibrateTimings = extras.getPinpointString("pinpoint.notification.vibrateTimings")
        val visibility = extras.getPinpointString("pinpoint.notification.visibility")
        val priority = extras.getPinpointString("pinpoint.notification.priority")
        val stickyPush = extras.getPinpointString("pinpoint.notification.stickyPush")

        val url = extras.getPinpointString("pinpoint.url")
        val deeplink = extras.getPinpointString("pinpoint.deeplink")

        if (title != null || body != null) {
            var handlerOrUrl = null as String?

            if (deeplink != null) {
                val uri = deeplink.parseUri()

                // Each deep link query parameter becomes an extra: one value is stored as a string
                // and several as a string list.
                for (param in uri.queryParameterNames) {
                    val queryParameters = uri.getQueryParameters(param)

                    when (queryParameters.size) {
                        0 -> {}
                        1 -> extras.putString(param, queryParameters.first())
                        else -> extras.putStringArrayList(param, ArrayList(queryParameters))
                    }
                }

                extras.putString("gcm.n.link_android", deeplink)

                handlerOrUrl = when (val handler = uri.host) {
                    "upgrade", "credits" -> {
                        val referrer = if (uri.path != null) uri.path?.replaceLeading("/", "")?.nonEmptyOrNull() else null
                        if (referrer != null) extras.putString("campaign", referrer)

                        handler
                    }
                    "tab" -> uri.path?.replace("/", "", false)?.nonEmptyOrNull() ?: handler
                    else -> handler
                }

            } else if (url != null) {
                val withScheme = if (url.isWebUrl() || urlRegex.matchesEntirely(url)) url else "https://$url"
                handlerOrUrl = "url"
                if (withScheme.isWebUrl()) extras.putString("gcm.n.link", withScheme)
                else extras.putString("gcm.n.link_android", withScheme)
                extras.putString("url", withScheme)
            }

            // Marks the data as a notification payload for FCM, which then builds the visible
            // notification from the "gcm.n.*" keys below.
            extras.putString("gcm.n.e", "1")

            // The "go" extra carries the handler name or the literal "url"; without a deep link or
            // url only a warning is logged.
            handlerOrUrl?.let {
                ErrorReporter.log("Push notification detected deep link to open $it")
                extras.putString("go", it)
            } ?: ErrorReporter.logWarning("Push notification had no deep link")

            channelId?.let { extras.putString("gcm.n.android_channel_id", it) }
            channelName?.let { extras.putString("channel_name", it) }

            title?.let { extras.putString("gcm.n.title", it) }
            body?.let { extras.putString("gcm.n.body", it) }
            ticker?.let { extras.putString("gcm.n.ticker", it) }
            icon?.let { extras.putString("gcm.n.icon", it) }
            color?.let { extras.putString("gcm.n.color", it) }
            vibrateTimings?.let { extras.putString("gcm.n.vibrate_timings", it) }
            // Visibility and priority must be integer strings; toInt throws on any other text, and
            // nothing here catches it.
            visibility?.let { extras.putInt("gcm.n.visibility", it.toInt()) }
            priority?.let { extras.putInt("gcm.n.notification_priority", it.toInt()) }
            // Only "1" or "true" enable sticky behaviour; any other present value stores false.
            stickyPush?.let { extras.putBoolean("gcm.n.sticky", it == "1" || it == "true") }
            imageUrl?.let { extras.putString("gcm.n.image", it) }

            val builder = RemoteMessage.Builder(to)

            // Every extra, including the ones added above, is copied as its toString form, so list
            // values become their string representation.
            for (key in extras.keySet())
                builder.addData(key, extras[key]?.toString())

            return builder.build()
        } else {
            ErrorReporter.report(Exception("Push notification has no title or body: $extras"))
            return this
        }
    }
}

/**
 * Renders one attribute as a quoted key and value pair for the log line; quotes inside the text
 * are not escaped.
 */
private fun Map.Entry<String, String>.formatAttribute() =
    "\"$key\": \"${value}\""
