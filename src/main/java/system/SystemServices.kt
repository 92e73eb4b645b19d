@file:JvmName("SystemServicesKt")

package system

import android.app.NotificationManager
import android.content.Context
import org.jetbrains.anko.notificationManager as notificationManagerOf

/** The notification manager of [context]: Anko's `Context.notificationManager`, as a call. */
fun notificationManager(context: Context): NotificationManager = context.notificationManagerOf
