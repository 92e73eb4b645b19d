@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Makes sure the notification channel [channelId] exists in [manager] (from Android 8 on; before,
 * there are no channels) and returns its id. A new channel is named [name]; its importance is the
 * number before the id's first dot ("4.error" is [NotificationManager.IMPORTANCE_HIGH], "2.info"
 * [NotificationManager.IMPORTANCE_LOW]), default importance when the id has none. An existing
 * channel is left as the user set it.
 */
fun ensureNotificationChannel(manager: NotificationManager, channelId: String, name: String): String {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
        val importance = channelId.substringBefore('.', "").toIntOrNull()
            ?.coerceIn(NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_MAX)
            ?: NotificationManager.IMPORTANCE_DEFAULT

        manager.createNotificationChannel(NotificationChannel(channelId, name, importance))
    }

    return channelId
}

/** Makes sure this app's notification channel [channelId] exists; see [ensureNotificationChannel]. */
fun Context.ensureNotificationChannel(channelId: String, name: String): String =
    ensureNotificationChannel(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager, channelId, name)

/** Makes sure the notification channel [channelId] of [context]'s app exists; see [ensureNotificationChannel]. */
@JvmName("ensureNotificationChannelFor")
fun ensureNotificationChannel(context: Context, channelId: String, name: String): String = context.ensureNotificationChannel(channelId, name)
