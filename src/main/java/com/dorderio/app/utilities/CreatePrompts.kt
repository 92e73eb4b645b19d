package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

/**
 * Makes sure the paper sizes that print formats are offered in are known, loading them when they
 * aren't ([fetchPrintSizes]); [callback] then gets whether there are any.
 */
fun Context?.showPrintPaperPrompts(callback: (loaded: Boolean) -> Unit) =
    fetchPrintSizes(this, onFailure = { callback(false) }) { _, sizes -> callback(sizes.isNotEmpty()) }

/**
 * Runs [block] once this activity is shown to the user: at once while it is, else as soon as it
 * comes back to the front (never when it is destroyed first).
 */
fun Activity.showOnDemand(block: () -> Unit) {
    val activity = this as? FragmentActivity
    if (activity == null || activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        if (!isFinishing) block()
        return
    }
    activity.lifecycleScope.launchWhenResumed {
        if (!activity.isFinishing) block()
    }
}
