package com.dorderio.core.util

import android.content.Context
import java.util.concurrent.Executors

/** The threads of the work that [runInBackground] takes off the caller's thread. */
private val backgroundExecutor = Executors.newCachedThreadPool()

/** Runs [block] on a background thread. */
fun runInBackground(block: () -> Unit) {
    backgroundExecutor.execute(block)
}

/** Runs [block] on a background thread; see [runInBackground]. */
@Suppress("UnusedReceiverParameter")
fun Context.runInBackground(block: () -> Unit) = com.dorderio.core.util.runInBackground(block)
