package com.dorderio.app.utilities

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Shows [messageRes] for long in a toast of the application, so that it stays on screen while the
 * activities that showed it close and the app redirects to another screen.
 */
fun Context.showRedirectToast(@StringRes messageRes: Int) {
    Toast.makeText(applicationContext, messageRes, Toast.LENGTH_LONG).show()
}
