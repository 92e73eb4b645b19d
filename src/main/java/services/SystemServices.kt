package services

import android.app.NotificationManager
import android.content.Context

/** The system services the Java workers ask for, as static calls */
object SystemServices {
    /** The notification manager of [context] ([system.notificationManager]) */
    @JvmStatic
    fun getNotificationManager(context: Context): NotificationManager = system.notificationManager(context)
}
