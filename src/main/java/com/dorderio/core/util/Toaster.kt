@file:JvmName("ToasterLazyKt")

package com.dorderio.core.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import helpers.findActivity
import toast.ToastHolder

/**
 * The toasts shown by [iToast] over the last 5 s, so that [eatAllToasts] can cancel them. Guarded by
 * synchronizing on this object.
 */
object Toaster {
    val currentToasts = mutableListOf<ToastHolder>()
}

/**
 * Runs [show], a block that shows a toast, on the UI thread: through the activity of [context] when
 * it has one that is neither finishing nor destroyed, else on the main looper.
 */
fun showContextToastLazy(context: Context?, show: () -> Unit) {
    val activity = context?.findActivity()

    if (activity != null) {
        if (!activity.isFinishing && !activity.isDestroyed)
            activity.runOnUiThread(show)
    } else
        Handler(Looper.getMainLooper()).post(show)
}
