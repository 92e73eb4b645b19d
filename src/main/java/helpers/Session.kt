package helpers

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/** The activities of the app created and not yet destroyed */
var createdCount = 0

/** The activities of the app started and not yet stopped: the app is in the foreground while there is one */
var startedCount = 0

/** When the user last used an activity of the app (ms since the epoch); 0 before the first */
@Volatile
var lastSessionTouch = 0L
    private set

/** The activity created last, while it lives */
private var lastActivity: WeakReference<Activity>? = null

/** The session is in use now: an activity of it was started, resumed or paused */
fun Context.touchSession() {
    lastSessionTouch = System.currentTimeMillis()
}

/** This activity was created: it is the app's newest activity */
fun Activity.registerActivity() {
    lastActivity = WeakReference(this)
}

/** The activity created last, while it is neither finishing nor destroyed */
val registeredActivity: Activity?
    get() = lastActivity?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
