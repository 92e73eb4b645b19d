package com.dorderio.core.base

import android.provider.Settings
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import logging.log
import resources.appContext

/**
 * True when the device's default animations are switched off (an animator duration scale of 0, as
 * set by "Remove animations" or in the developer options): screens then change without animating.
 */
val defaultIsUnlocked: Boolean
    get() = try {
        Settings.Global.getFloat(appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    } catch (e: Throwable) {
        false
    }

/**
 * Ignores touches on this fragment's window for [durationMillis] (a screen transition's length),
 * so that a tap can't reach the screen that is being replaced.
 */
fun Fragment.blockUi(durationMillis: Long = 300L) {
    val window = activity?.window ?: return
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    runDelayed(durationMillis) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}

/**
 * Pops the back stack unless the manager's state is already saved (when popping would throw);
 * true if it popped.
 */
fun FragmentManager.popBackStackSafely(): Boolean {
    if (isStateSaved || isDestroyed)
        return false

    return try {
        popBackStack()
        true
    } catch (e: IllegalStateException) {
        log(4, e)
        false
    }
}
