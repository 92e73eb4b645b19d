package com.dorderio.core.util

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import helpers.startedCount

/*
 * Starting the app's notification services (PdfImportService, DownloadProjectService …) and the
 * PendingIntents their notifications carry, under the names their callers use; the work is
 * [startNotificationService] and [getNotificationServicePendingIntent] in HelpersKt.kt.
 */

/** The flags of every PendingIntent the app makes; see [pendingIntentFlags]. */
fun getPendingIntentFlags(): Int = pendingIntentFlags

/** A PendingIntent that starts [intent] on the service of [context]; see [Context.getNotificationServicePendingIntent]. */
fun getNotificationServicePendingIntent(context: Context, requestCode: Int, intent: Intent, asForegroundService: Boolean): PendingIntent =
    context.getNotificationServicePendingIntent(requestCode, intent, asForegroundService)

/** Starts the notification service [intent] names, as a foreground service from Android 8; see [startNotificationService]. */
fun Context.startServiceCompat(intent: Intent): ComponentName? = startNotificationService(intent)

/** Starts the notification service [intent] names from [context] (nothing without one); see [startNotificationService]. */
@JvmName("startServiceCompatFrom")
fun startServiceCompat(context: Context?, intent: Intent): ComponentName? = context?.startNotificationService(intent)

/** Starts the notification service [intent] names; see [startNotificationService]. */
fun Context.launchService(intent: Intent): ComponentName? = startNotificationService(intent)

/**
 * Whether a service may be started now: always before Android 12, from then on only while a
 * screen of the app is started (a foreground service can't be started from the background there).
 */
@Suppress("UnusedReceiverParameter")
fun Context.canStartServices(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || startedCount > 0
