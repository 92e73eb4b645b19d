/*
 * Cancels the download notification keyed by the id's string form, so a null id becomes "null".
 */
package com.dorderio.app.network

import android.app.NotificationManager

fun NotificationManager.cancelDownloadNotification(id: Long?) = cancel(NotificationService.notificationId("$id"))
