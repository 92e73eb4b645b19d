/*
 * Receives Firebase push messages, reports each one to analytics and posts a system notification
 * unless the app handles it itself. When the payload follows the Pinpoint structure,
 * onMessageReceived rewrites the Pinpoint keys into Firebase "gcm.n.*" keys plus "go"/"url"
 * routing extras, and rebuilds the RemoteMessage so its notification part can be read from them.
 * ensureNotificationChannel gives each combination of importance, visibility, colour and vibration
 * its own channel on Oreo and later, because those settings are fixed once a channel exists. A
 * notification is posted at once with text only, then re-posted under the same id whenever an icon
 * or picture download finishes. onNewToken hands token changes to the app through an Event.
 */
package com.dorderio.app.network

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.EventSourceType
import com.dorderio.app.utilities.PushAttributeFormatter
import com.dorderio.app.utilities.getFirebaseToken
import com.dorderio.app.utilities.sendAnalyticsEventWithDefaults
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.fetch
import com.dorderio.core.util.fetchWith as fetch
import com.dorderio.core.util.loadImageUrl
import com.dorderio.core.util.loadUrl
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.flyers.R
import com.google.firebase.messaging.RemoteMessage
import helpers.startedCount as activeActivityCount
import com.dorderio.core.base.defaultMessageRecipient as defaultTarget
import resources.getString as formatStringRes
import resources.getString as localizedString
import graphics.parseColor
import resources.resourceId as resourceIdOf
import intents.ActivityStarter
import com.dorderio.core.util.isUrl as hasScheme
import androidx.core.net.toUri as parse
import logging.Logger2 as Logger
import org.json.JSONObject
import pinpoint.PinpointSupport
import org.jetbrains.anko.notificationManager
import strings.limitLength
import strings.replaceLeading

/**
 * Firebase service subclass that turns incoming messages into notifications, with per-setting
 * channels and asynchronous image loading.
 */
class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    /**
     * Derives a channel ID from the importance, visibility, colour and vibration of the given [notification].
     * Below Oreo 8.0 (SDK 26) the base channel ID is returned as is.
     *
     * From Oreo on, an existing channel with that ID is reused; otherwise a new channel is created with appropriate
     * default values for any null properties of the [notification], and its ID is returned.
     */
    fun ensureNotificationChannel(notification: RemoteMessage.Notification?, payload: JSONObject?): String {
        // Map the notification priority onto the matching channel importance
        val importance = when (notification?.notificationPriority) {
            // Only the five NotificationCompat priority constants map to a channel importance; any
            // other value, or a missing notification, gives null, and a null importance later
            // falls back to IMPORTANCE_HIGH.
            NotificationCompat.PRIORITY_MIN -> NotificationManager.IMPORTANCE_MIN
            NotificationCompat.PRIORITY_LOW -> NotificationManager.IMPORTANCE_LOW
            NotificationCompat.PRIORITY_DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
            NotificationCompat.PRIORITY_HIGH -> NotificationManager.IMPORTANCE_HIGH
            NotificationCompat.PRIORITY_MAX -> NotificationManager.IMPORTANCE_MAX
            else -> null
        }
        val visibility = notification?.visibility
        // The colour string is parsed once here and used both for the channel id and as the
        // channel's light colour.
        val color = notification?.color?.parseColor()
        val vibrate = notification?.vibrateTimings
        // The base id is chosen in order: the message's own channel id, then the manifest
        // meta-data default, then the literal "default_notification_channel_id".
        val channelId = notification?.channelId ?:
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)?.metaData?.
                getString("com.google.firebase.messaging.default_notification_channel_id") ?:
            "default_notification_channel_id"
        // Before Oreo, channels do not exist, so the base id is returned and no channel is
        // created.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            channelId
        else {
            val channelId2: String
            // With no custom settings the base id is used as is, so plain messages share a single
            // channel.
            channelId2 = if (importance == null && visibility == null && color == null && vibrate == null)
                channelId
            else {
                // The id lists importance, base id and each present setting, so different settings
                // never share a channel. For example, PRIORITY_HIGH, base "promo" and visibility 1
                // give "4.promo.!#!v=1". Vibration adds the hash of the timings joined by "_", so
                // [100, 200] adds the hash of "100_200".
                StringBuilder().append(importance ?: NotificationManager.IMPORTANCE_HIGH).run {
                    append('.')
                    append(channelId)
                    if (visibility != null)
                        append(".!#!v=").append(visibility)
                    if (color != null)
                        append(".!#!c=").append(color)
                    if (vibrate != null)
                        append(".!#!vt=").append(vibrate.joinToString("_").hashCode())
                    toString()
                }
            }
            // A channel that already exists is reused unchanged. If the lookup throws, the error
            // is logged and a new channel is created instead.
            try {
                if (notificationManager.getNotificationChannel(channelId2) != null)
                    return channelId2
            } catch (t: Throwable) {
                Logger.log(6, t)
            }
            // The name comes from the payload's "channel_name" if given; otherwise "marketing" for
            // the plain default id. Any other id gets "error", "system" or "other", chosen by what
            // the base id contains, followed by each custom setting formatted with
            // syntax_enumeration. So base "promo" with importance 4 gives the "other" text
            // followed by the formatted "4".
            notificationManager.createNotificationChannel(NotificationChannel(
                channelId2,
                payload?.optStringNullWithDefaults("channel_name") ?: if (channelId2 == "default_notification_channel_id")
                    localizedString(R.string.marketing)
                else StringBuilder(localizedString(when {
                    "error" in channelId -> R.string.error
                    "system" in channelId -> R.string.system
                    // Reached only when channelId2 was derived from the default id, because an
                    // unchanged default id was handled by the first branch.
                    channelId != "default_notification_channel_id" -> R.string.other
                    else -> R.string.marketing
                })).apply {
                    if (importance != null) append(formatStringRes(R.string.syntax_enumeration, importance.toString()))
                    if (visibility != null) append(formatStringRes(R.string.syntax_enumeration, visibility.toString()))
                    if (color != null) append(formatStringRes(R.string.syntax_enumeration, color.toString()))
                    if (vibrate != null) append(formatStringRes(R.string.syntax_enumeration, vibrate.joinToString("_").hashCode()))
                }.toString(),
                importance ?: NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // Lights and vibration are always enabled; the settings below only override
                // colour, pattern and lockscreen visibility when the message supplied them.
                enableLights(true)
                enableVibration(true)
                if (visibility != null)
                    lockscreenVisibility = visibility
                if (color != null)
                    lightColor = color
                if (vibrate != null)
                    vibrationPattern = vibrate
            })

            // The returned id is the one the caller must pass to the notification builder so the
            // notification lands in this channel.
            channelId2
        }
    }

    /**
     * Lint checks for API level and constant values are suppressed for the channel setup below.
     */
    @SuppressLint("InlinedApi", "WrongConstant")
    override fun onCreate() {
        super.onCreate()

        // With no notification or payload, every setting is null, so this creates the base default
        // channel on Oreo and later before any message arrives.
        ensureNotificationChannel(notification = null, payload = null)
        // These two calls take an id and a localized name and go to the imported
        // ensureNotificationChannel, not to the member above. "4.error" has the same shape as the
        // ids the member builds for importance 4.
        ensureNotificationChannel("fcm_fallback_notification_channel", localizedString(R.string.system))
        ensureNotificationChannel("4.error", localizedString(R.string.error))
    }

    /**
     * Maps Pinpoint payload keys onto Firebase notification keys, reports the reception to analytics and shows the
     * notification, unless the app handles it itself or the push is silent.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Logs only the message id here; the full extras are logged below when present.
        Logger.v("notification received: ${message.messageId}")

        // The app counts as in the foreground while at least one activity is started; this flag
        // picks the analytics event name and is also sent as an attribute.
        val isAppInForeground = activeActivityCount > 0

        // Reassigned below when a Pinpoint message is rebuilt; everything after the rebuild reads
        // this variable, not the original message.
        var msg = message

        // This Bundle is edited in place below, and its final contents become the data of the
        // rebuilt message.
        val extras = msg.toIntent().extras
        if (extras == null) {
            Logger.i("Push notification received without payload: ${msg.messageId}")
        } else {
            Logger.d("Push notification received with payload: ${msg.toIntent().extras}")
            // The source type decides how attributes are parsed, which campaign keys apply and
            // which event names are sent.
            val type = EventSourceType.from(extras)
            val attrs = type.parser().parse(extras)
            // An existing "campaign" extra is never overwritten.
            if (!extras.containsKey("campaign") && attrs.containsKey(type.campaignKey()))
                extras.putString("campaign", attrs[type.campaignValueKey()])
            attrs["isAppInForeground"] = isAppInForeground.toString()
            // Opt-out is recorded as an attribute; the event is still sent.
            if (!PinpointSupport.isOptedIn(this))
                attrs["isOptedOut"] = true.toString()
            val analyticsEventName = if (isAppInForeground) type.foregroundEventName() else type.backgroundEventName()
            when (type) {
                // CAMPAIGN and JOURNEY log the same formatted attribute list; UNKNOWN only logs
                // that Pinpoint handling is skipped.
                EventSourceType.CAMPAIGN -> Logger.d("Push notification received is a Pinpoint $type with attributes: {${attrs.entries.joinToString(transform = PushAttributeFormatter).limitLength(2)}}")
                EventSourceType.JOURNEY -> Logger.d("Push notification received is a Pinpoint $type with attributes: {${attrs.entries.joinToString(transform = PushAttributeFormatter).limitLength(2)}}")
                EventSourceType.UNKNOWN -> Logger.i("Push notification received is not following Pinpoint structure, ignoring all Pinpoint logic including deep link handling")
                else -> {}
            }
            // Analytics are sent before any display decision, so silent or app-handled pushes are
            // still reported.
            sendAnalyticsEventWithDefaults(analyticsEventName, attrs)

            // Only messages with a sender and a known Pinpoint type are rebuilt; UNKNOWN messages
            // keep their original data and notification.
            if (msg.from != null &&
                type != EventSourceType.UNKNOWN
            ) {
                // Rebuild the message with the Pinpoint payload mapped onto Firebase notification keys
                msg = RemoteMessage.Builder(extras.getString("google.to", getFirebaseToken() ?: defaultTarget()))
                    .apply {
                        // All Pinpoint values are read before the Bundle is changed, so later
                        // writes cannot affect them.
                        val icon = extras.getString("pinpoint.notification.icon")
                        val imageUrl = extras.getString("pinpoint.notification.imageUrl")
                        val channelId = extras.getString("pinpoint.notification.channelId")
                        val channelName = extras.getString("pinpoint.notification.channelName")
                        val title = extras.getString("pinpoint.notification.title")
                        val body = extras.getString("pinpoint.notification.body")
                        val ticker = extras.getString("pinpoint.notification.ticker")
                        val color = extras.getString("pinpoint.notification.color")
                        val vibrateTimings = extras.getString("pinpoint.notification.vibrateTimings")
                        val visibility = extras.getString("pinpoint.notification.visibility")
                        val priority = extras.getString("pinpoint.notification.priority")
                        val stickyPush = extras.getString("pinpoint.notification.stickyPush")
                        val url = extras.getString("pinpoint.url")
                        val deepLink = extras.getString("pinpoint.deeplink")

                        // "go" names the screen to open. A deep link takes precedence over a plain
                        // URL, and with neither set no "go" extra is written.
                        val go = when {
                            deepLink != null -> {
                                // Each query parameter is copied into extras: a single value as a
                                // string, several values as a string list, and parameters with no
                                // value are skipped.
                                val uri = deepLink.parse()
                                for (name in uri.queryParameterNames) {
                                    val values = uri.getQueryParameters(name)
                                    when {
                                        values.size == 0 -> { }
                                        // A list later reaches the message data through toString,
                                        // so values a and b arrive as "[a, b]".
                                        values.size != 1 -> extras.putStringArrayList(name, ArrayList(values))
                                        else -> extras.putString(name, values.first())
                                    }
                                }

                                // The raw deep link is stored under the Firebase Android link key
                                // as well as being parsed here.
                                extras.putString("gcm.n.link_android", deepLink)

                                // The URI host picks the screen. "upgrade" and "credits" also
                                // store their path, after replaceLeading, as "campaign" when it is
                                // not empty.
                                uri.host.let { host ->
                                    when (host) {
                                        "upgrade", "credits" -> {
                                            val campaign = uri.path?.replaceLeading("/", "")?.nullIfEmpty()
                                            if (campaign != null)
                                                extras.putString("campaign", campaign)
                                            host
                                        }
                                        "tab" -> uri.path?.replace("/", "")?.nullIfEmpty() ?: host
                                        else -> host
                                    }
                                }
                            }
                            url != null -> {
                                val httpUrl = when {
                                    url.hasScheme -> url
                                    "[a-z]+://.+".toRegex().matches(url) -> url
                                    else -> "https://$url"
                                }
                                // A URL that hasScheme accepts goes under "gcm.n.link"; any other
                                // goes under "gcm.n.link_android". Either way it is also stored as
                                // "url" and routed with go = "url".
                                if (httpUrl.hasScheme)
                                    extras.putString("gcm.n.link", httpUrl)
                                else
                                    extras.putString("gcm.n.link_android", httpUrl)
                                extras.putString("url", httpUrl)
                                "url"
                            }
                            else -> null
                        }

                        // Firebase reads "gcm.n.e" = "1" as marking a notification message, so the
                        // rebuilt message's notification is built from the gcm.n.* keys set below.
                        extras.putString("gcm.n.e", "1")

                        // The chosen screen name is stored under "go" for the redirect activity to
                        // read.
                        if (go != null) {
                            Logger.d("Push notification detected deep link to open $go")
                            extras.putString(
                                "go",
                                go
                            )
                        } else
                            Logger.i("Push notification had no deep link")

                        // Each Pinpoint field present in the payload is copied to its Firebase
                        // key; missing fields leave any existing value in place.
                        if (channelId != null)
                            extras.putString("gcm.n.android_channel_id", channelId)
                        if (channelName != null)
                            extras.putString("channel_name", channelName)
                        if (title != null)
                            extras.putString("gcm.n.title", title)
                        if (body != null)
                            extras.putString("gcm.n.body", body)
                        if (ticker != null)
                            extras.putString("gcm.n.ticker", ticker)
                        if (icon != null)
                            extras.putString("gcm.n.icon", icon)
                        if (color != null)
                            extras.putString("gcm.n.color", color)
                        if (vibrateTimings != null)
                            extras.putString("gcm.n.vibrate_timings", vibrateTimings)
                        if (visibility != null)
                            // Visibility and priority must be integer strings here, because toInt
                            // throws NumberFormatException for any other text.
                            extras.putInt("gcm.n.visibility", visibility.toInt())
                        if (priority != null)
                            extras.putInt("gcm.n.notification_priority", priority.toInt())
                        if (stickyPush != null)
                            // Only "1" or "true" turn the notification sticky; any other value
                            // stores false.
                            extras.putBoolean("gcm.n.sticky", stickyPush == 1.toString() || stickyPush == true.toString())
                        if (imageUrl != null)
                            extras.putString("gcm.n.image", imageUrl)

                        // Every key, original or added above, becomes a string data entry, so the
                        // rebuilt message carries the whole translated payload.
                        extras.keySet().forEach {
                            addData(it, extras.get(it)?.toString())
                        }
                    }
                    .build()
            }
        }

        // Create a notification from the pieces of available data.

        val notification = msg.notification

        // The receiver is a string resource name resolved through resourceIdOf, then formatted
        // with the args when given. Any failure is logged and yields null, so a bad localization
        // key leaves the text empty instead of crashing.
        val getStringRes: String.(Array<String>?) -> String? = { args ->
            try {
                if (args != null)
                    formatStringRes(resourceIdOf("string"), *args)
                else
                    localizedString(resourceIdOf("string"))
            } catch (t: Throwable) {
                Logger.error(t)
                null
            }
        }

        // Literal text takes precedence; the localization key is used only when the title is null.
        val notificationTitle = notification?.title ?:
            notification?.titleLocalizationKey?.getStringRes(notification?.titleLocalizationArgs)
        val notificationBody = notification?.body ?:
            notification?.bodyLocalizationKey?.getStringRes(notification?.bodyLocalizationArgs)
        // After a rebuild, this JSON holds every key copied from extras, including "go", "url" and
        // "campaign".
        val dataPayload = JSONObject(msg.data)
        // The same id is used for the PendingIntent request code and for every later notify call,
        // so each image update replaces the first notification instead of adding a second one.
        val notificationId = msg.messageId?.hashCode() ?: msg.hashCode()

        // A notification is built only when the data has no "custom" key,
        // Dorderio.onNotificationReceived returns false, and a notification part exists. The
        // "custom" check runs first, so the app callback is skipped for such payloads.
        if (!dataPayload.has("custom") &&
                !Dorderio.onNotificationReceived(
                    this,
                    notificationTitle,
                    notificationBody,
                    dataPayload,
                    notificationId
                ) &&
                notification != null
        ) {
            // These extras come from the message used from here on, which is the rebuilt one when
            // a rebuild happened.
            val extras = msg.toIntent().extras
            // Only the exact value "1" suppresses display; the analytics event above has already
            // been sent.
            val doDisplayPushNotification = extras?.getString("pinpoint.notification.silentPush") != 1.toString()
            if (doDisplayPushNotification) {
                // Tapping the notification opens NotificationRedirectActivity with the data payload
                val redirectActivityIntentNotification = ActivityStarter.createIntent(this, NotificationRedirectActivity::class.java, arrayOf("DATA" to dataPayload.toString())).apply {
                    // The message's extras are added on top of the DATA JSON, so the redirect
                    // activity can read either form.
                    putExtras(msg.toIntent())
                }
                // Using the notification id as the request code keeps each message's PendingIntent
                // separate, so taps open the right payload.
                val pendingIntent = PendingIntent.getActivity(this, notificationId, redirectActivityIntentNotification, pendingIntentFlags)

                val imageSmallIconUrl = extras?.getString("pinpoint.notification.imageSmallIconUrl")?.nullIfEmpty()
                // Setting the small icon from a downloaded bitmap needs the Icon API from
                // Marshmallow, so this platform-builder path runs only when that API exists and a
                // small-icon URL was sent.
                val isLargeNotificationChannelAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                if (imageSmallIconUrl != null && isLargeNotificationChannelAvailable) {
                    // Only the Oreo constructor accepts a channel id; on Marshmallow to Nougat the
                    // builder has no channel.
                    val mBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channelId = ensureNotificationChannel(notification, dataPayload)
                        Notification.Builder(this, channelId)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setTicker(notification.ticker)
                            .setAutoCancel(!notification.sticky)
                            .setContentIntent(pendingIntent)
                    } else
                        Notification.Builder(this)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setTicker(notification.ticker)
                            .setAutoCancel(!notification.sticky)
                            .setContentIntent(pendingIntent)

                    notification.visibility?.let { mBuilder.setVisibility(it) }
                    if (notification.icon != null) {
                        // The icon name is resolved as a drawable resource; if that throws, the
                        // error is logged and the default status icon is used instead.
                        val error = runCatching { mBuilder.setSmallIcon(notification.icon!!.resourceIdOf("drawable")) }.exceptionOrNull()
                        if (error != null) {
                            Logger.log(6, error)
                            mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        }
                    } else
                        mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default)

                    // A colour that parseColor cannot turn into a value leaves the builder colour
                    // unset.
                    notification.color?.parseColor()?.let { mBuilder.setColor(it) }

                    // Below Oreo, priority, lights and vibration go on the notification itself;
                    // from Oreo on they come from the channel.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        notification.notificationPriority?.let { mBuilder.setPriority(it) }
                        // lightSettings holds colour, on time and off time, in the order setLights
                        // expects.
                        notification.lightSettings?.let { mBuilder.setLights(it[0], it[1], it[2]) }
                        notification.vibrateTimings?.let { mBuilder.setVibrate(it) }
                    }

                    // The text-only notification is posted first; each download below updates it
                    // later.
                    notificationManager.notify(notificationId, mBuilder.build())
                    val largeIconUrl = PinpointSupport.largeIconUrlOf(msg)
                    // The callback receives the service as its first argument and uses it for the
                    // re-post; a null bitmap leaves the posted notification as it is.
                    fetch(imageSmallIconUrl.loadUrl(), this) { service: FirebaseMessagingService, bitmap: Bitmap? ->
                        if (bitmap != null) {
                            // Every callback locks the shared builder, so icon and style changes
                            // from different downloads are applied one at a time and each re-post
                            // includes all earlier changes.
                            synchronized(mBuilder) {
                                mBuilder.setSmallIcon(Icon.createWithBitmap(bitmap))
                                service.notificationManager.notify(notificationId, mBuilder.build())
                            }
                        }
                    }

                    if (largeIconUrl != null) {
                        fetch(largeIconUrl.loadUrl(), this) { service: FirebaseMessagingService, bitmap: Bitmap? ->
                            if (bitmap != null) {
                                synchronized(mBuilder) {
                                    mBuilder.setLargeIcon(bitmap)
                                    service.notificationManager.notify(notificationId, mBuilder.build())
                                }
                            }
                        }
                    }
                    if (notification.imageUrl != null) {
                        fetch(notification.imageUrl.loadImageUrl(), this) { service: FirebaseMessagingService, bitmap: Bitmap? ->
                            if (bitmap != null) {
                                synchronized(mBuilder) {
                                    // The picture doubles as the large icon only when no separate
                                    // large-icon URL was sent, so a dedicated large icon is never
                                    // replaced by it.
                                    if (largeIconUrl == null)
                                        mBuilder.setLargeIcon(bitmap)
                                    // The expanded view shows the picture with the title and the
                                    // body as summary when they are present.
                                    mBuilder.setStyle(Notification.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .apply {
                                            notificationTitle?.let { setBigContentTitle(it) }
                                            notificationBody?.let { setSummaryText(it) }
                                        }
                                    )
                                    service.notificationManager.notify(notificationId, mBuilder.build())
                                }
                            }
                        }
                    }
                    // Returns so the NotificationCompat path below does not post a second
                    // notification for the same message.
                    return
                }
                // The compat path handles every case without a small-icon URL, or running below
                // Marshmallow; it still creates or reuses the channel on Oreo and later.
                val channelId = ensureNotificationChannel(notification, dataPayload)
                var mBuilder = NotificationCompat.Builder(this, channelId)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationBody)
                    .setTicker(notification.ticker)
                    .setAutoCancel(!notification.sticky)
                    .setContentIntent(pendingIntent)

                notification.visibility?.let { mBuilder.setVisibility(it) }
                // Unlike the platform path, priority, lights and vibration are set at every API
                // level; from Oreo on the channel settings apply instead.
                notification.notificationPriority?.let { mBuilder.setPriority(it) }
                if (notification.icon != null) {
                    val error = runCatching { mBuilder.setSmallIcon(notification.icon!!.resourceIdOf("drawable")) }.exceptionOrNull()
                    if (error != null) {
                        Logger.log(6, error)
                        mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    }
                } else
                    mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default)

                notification.color?.parseColor()?.let { mBuilder.setColor(it) }
                notification.lightSettings?.let { mBuilder.setLights(it[0], it[1], it[2]) }
                notification.vibrateTimings?.let { mBuilder.setVibrate(it) }

                // Same flow as the platform path: post at once, then re-post under the same id as
                // each image arrives, with no small-icon download.
                notificationManager.notify(notificationId, mBuilder.build())
                val largeIconUrl = PinpointSupport.largeIconUrlOf(msg)
                if (largeIconUrl != null) {
                    fetch(largeIconUrl.loadUrl(), this) { service: FirebaseMessagingService, bitmap: Bitmap? ->
                        if (bitmap != null) {
                            synchronized(mBuilder) {
                                mBuilder.setLargeIcon(bitmap)
                                service.notificationManager.notify(notificationId, mBuilder.build())
                            }
                        }
                    }
                }
                if (notification.imageUrl != null) {
                    fetch(notification.imageUrl.loadImageUrl(), this) { service: FirebaseMessagingService, bitmap: Bitmap? ->
                        if (bitmap != null) {
                            synchronized(mBuilder) {
                                // As above, the picture becomes the large icon only when no
                                // large-icon URL exists.
                                if (largeIconUrl == null)
                                    mBuilder.setLargeIcon(bitmap)
                                mBuilder.setStyle(NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap)
                                    .also { style ->
                                        notificationTitle?.let { style.setBigContentTitle(it) }
                                        notificationBody?.let { style.setSummaryText(it) }
                                    }
                                )
                                service.notificationManager.notify(notificationId, mBuilder.build())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts an event to register the push subscription with the new [token].
     */
    override fun onNewToken(token: String) {
        // The new token goes out as a registration command Event, so push registration happens
        // outside this service.
        Event("cmdRegisterPushSubscription", token).post(0L)
    }
}
