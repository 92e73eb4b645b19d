package com.dorderio.core.util

import android.app.NotificationManager
import androidx.core.app.NotificationCompat

/** This notification, titled [title]. */
fun NotificationCompat.Builder.withTitle(title: CharSequence?): NotificationCompat.Builder = setContentTitle(title)

/** This notification, saying [text]. */
fun NotificationCompat.Builder.withText(text: CharSequence?): NotificationCompat.Builder = setContentText(text)

/**
 * The id of this manager's notification channel [channelId], made with the [name] the user sees
 * when it doesn't exist yet; see [ensureNotificationChannel].
 */
fun NotificationManager.getOrCreateNotificationChannel(channelId: String, name: String): String =
    ensureNotificationChannel(this, channelId, name)
