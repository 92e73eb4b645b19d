package com.dorderio.core.util

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import com.dorderio.core.activity.ToolbarActivity

/*
 * The system bars of the screens drawn behind them.
 */

/**
 * Shows dark icons on the status bar when [light] (over a light background, such as a collapsed
 * bar), light icons otherwise. Android before 6.0 keeps its light icons.
 */
fun Activity.setLightStatusBar(light: Boolean) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        return
    val decorView = window?.decorView ?: return
    @Suppress("DEPRECATION")
    decorView.systemUiVisibility =
        if (light) decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
}

/** Keeps the toolbar below the status bar, [topInset] pixels high, while the content is drawn behind it. */
fun ToolbarActivity.setTopInset(topInset: Int) {
    val toolbar = toolbar ?: return
    val layoutParams = toolbar.layoutParams as? ViewGroup.MarginLayoutParams ?: return
    if (layoutParams.topMargin != topInset) {
        layoutParams.topMargin = topInset
        toolbar.layoutParams = layoutParams
    }
}
