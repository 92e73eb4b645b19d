// Stand-in for Anko Commons' system service properties (org.jetbrains.anko:anko-commons 0.10.8,
// not served).
package org.jetbrains.anko

import android.app.NotificationManager
import android.content.Context

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
