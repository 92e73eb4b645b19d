package com.dorderio.app.utilities

import android.app.Activity
import android.view.View
import com.dorderio.core.activity.ToolbarActivity
import com.google.android.material.snackbar.Snackbar

/**
 * Shows [message] in a snackbar of this screen, then runs [then] (what goes with the message, such
 * as logging what it is about). The snackbar, or null when the screen has no content to show it on.
 */
fun Activity.snackbar(message: CharSequence, then: () -> Unit): Snackbar? {
    val snackbar = (this as? ToolbarActivity)?.showSnackbar(message)
        ?: findViewById<View>(android.R.id.content)?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).apply { show() } }
    then()
    return snackbar
}
