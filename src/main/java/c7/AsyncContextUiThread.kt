package c7

import android.app.Activity

/**
 * Runs [f] on the UI thread with the activity of this task, when it is still there, of type [A],
 * and neither finishing nor destroyed; see [onUiThread]. Returns whether [f] was posted.
 */
inline fun <reified A : Activity> AsyncContext.uiThread(noinline f: (A) -> Unit): Boolean = onUiThread(this, f)
