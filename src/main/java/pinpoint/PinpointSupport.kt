package pinpoint

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.dorderio.app.utilities.largeIconUrl
import com.google.firebase.messaging.RemoteMessage

/**
 * What the push notifications of the campaign and journey format (`pinpoint.*` extras) need beyond
 * Firebase's own keys.
 */
object PinpointSupport {
    /** True while the user lets the app show notifications (reported with each one received). */
    fun isOptedIn(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The URL of the large icon [message] asks for, or null; see [RemoteMessage.largeIconUrl]. */
    fun largeIconUrlOf(message: RemoteMessage): String? = message.largeIconUrl
}
