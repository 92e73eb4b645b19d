@file:JvmName("ThreadsKt")

package com.dorderio.core.base

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View

/** The handler of the main (UI) thread. */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [action] on the main thread after [delayMillis] (posted, so never before the caller returns). */
fun runDelayed(delayMillis: Long = 0L, action: () -> Unit) {
    mainHandler.postDelayed(action, delayMillis)
}

/** Runs [action] on the main thread: at once when already on it, else posted. */
fun onUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
}

/**
 * Runs [action] with [target] on the main thread: at once when already on it, else posted. When
 * [target] is an activity, nothing runs once it is finishing or destroyed.
 */
fun <T> onUiThread(target: T, action: (T) -> Unit) {
    onUiThread {
        if (target !is Activity || !target.isFinishing && !target.isDestroyed)
            action(target)
    }
}

/**
 * Runs [action] on the main thread after [delayMillis] (half a second unless given), unless this
 * activity is finishing or destroyed by then: for work that can wait until the screen has settled.
 */
fun Activity.doAfterDelay(delayMillis: Long = 500L, action: () -> Unit) = runDelayed(delayMillis) {
    if (!isFinishing && !isDestroyed)
        action()
}

/** Runs [action] on the main thread after this many milliseconds. */
fun Long.postDelayed(action: () -> Unit) = runDelayed(this, action)

/**
 * Runs [callback] on the main thread after [delayMillis], unless this view has been detached from
 * its window by then.
 */
fun View.postDelayed(delayMillis: Long, callback: () -> Unit) {
    postDelayed({ if (isAttachedToWindow) callback() }, delayMillis)
}
