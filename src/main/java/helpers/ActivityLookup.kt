package helpers

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * The activity this context belongs to: the context itself when it is one, else the first activity
 * found by unwrapping its base contexts (themed wrappers, dialogs' contexts); null for the
 * application context or a service.
 */
fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context != null) {
        if (context is Activity)
            return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}

/** [findActivity] of a context that may be null */
@JvmName("findActivityOf")
fun findActivity(context: Context?): Activity? = context?.findActivity()

/** The activity of this context, see [findActivity] */
val Context.hostActivity: Activity?
    get() = findActivity()

/** The activity of this view's context, see [findActivity] */
val View.hostActivity: Activity?
    get() = context?.findActivity()

/**
 * The activity of this context while it is in the foreground: resumed (for a [LifecycleOwner]) or
 * else neither finishing nor destroyed. Null when there is no activity or it is in the background.
 */
fun Context.getActivityIfInForeground(): Activity? = findActivity()?.takeIf { activity ->
    if (activity is LifecycleOwner)
        activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    else
        !activity.isFinishing && !activity.isDestroyed
}
