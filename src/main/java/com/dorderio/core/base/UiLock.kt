package com.dorderio.core.base

import android.app.Activity
import android.os.SystemClock
import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

/** Until when (in uptime millis) each window ignores touches; see [lockUi]. */
private val lockedUntil = WeakHashMap<Window, Long>()

/**
 * Ignores touches on this activity's window for [durationMillis] (an animation's length), so that a
 * tap can't act on what is still changing. A lock taken while another runs lasts until the later
 * of the two ends.
 */
fun Activity.lockUi(durationMillis: Long = 300L) {
    val window = window ?: return
    val until = SystemClock.uptimeMillis() + durationMillis
    if ((lockedUntil[window] ?: 0L) < until)
        lockedUntil[window] = until
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    runDelayed(durationMillis) {
        if (SystemClock.uptimeMillis() >= (lockedUntil[window] ?: 0L)) {
            lockedUntil.remove(window)
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
}
