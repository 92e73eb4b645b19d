package c7

import android.app.Activity
import android.content.DialogInterface
import androidx.annotation.StringRes
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.lang.ref.WeakReference

/*
 * Anko calls under their shortened names, for the callers that name them so.
 */

/** Anko's dialog builder */
typealias a<D> = AlertBuilder<D>

/** Anko's context of a doAsync task */
typealias b_2<T> = AnkoAsyncContext<T>

/** Anko's async calls */
object c_2 {
    /** [uiThread]: runs [f] on the UI thread with the task's receiver, unless it was collected */
    @JvmStatic
    fun <T> b(context: AnkoAsyncContext<T>, f: (T) -> Unit): Boolean = context.uiThread(f)
}

/** [uiThread] */
fun <T> AnkoAsyncContext<T>.b(f: (T) -> Unit): Boolean = uiThread(f)

/** [AlertBuilder.positiveButton] */
fun AlertBuilder<*>.b(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
    positiveButton(buttonTextResource, onClicked)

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
