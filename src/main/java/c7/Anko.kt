package c7

import android.app.Activity
import java.lang.ref.WeakReference

/** A background task's handle on the activity that started it, held weakly */
class AsyncContext(activity: Activity) {
    val activityRef = WeakReference(activity)
}

/**
 * Runs [f] on the UI thread with the activity of [context], when it is still there, of type [A],
 * and neither finishing nor destroyed. Returns whether [f] was posted.
 */
inline fun <reified A : Activity> onUiThread(context: AsyncContext, noinline f: (A) -> Unit): Boolean {
    val activity = context.activityRef.get() as? A ?: return false

    if (activity.isFinishing || activity.isDestroyed)
        return false

    activity.runOnUiThread { f(activity) }
    return true
}
