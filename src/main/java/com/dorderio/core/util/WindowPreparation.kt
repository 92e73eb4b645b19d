package com.dorderio.core.util

import android.app.Activity
import android.view.WindowManager

/**
 * Sets this activity's window up before its content is made (call it before `super.onCreate`): drawn
 * with hardware acceleration (the editors draw their canvas there), and the soft keyboard kept
 * hidden until a text field asks for it, panning the window rather than resizing it.
 */
fun Activity.prepareWindow() {
    val window = window ?: return
    window.setFlags(
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
    )
    window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
    )
}
