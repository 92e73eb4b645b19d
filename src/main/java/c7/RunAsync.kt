package c7

import android.app.Activity
import org.jetbrains.anko.doAsync

/**
 * Runs [task] on the background pool with a weak handle on [activity] ([AsyncContext]), which the
 * task passes to [onUiThread] to come back to the activity.
 */
fun runAsync(activity: Activity, task: (AsyncContext) -> Unit) {
    val context = AsyncContext(activity)
    activity.doAsync { task(context) }
}
