package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.alert
import com.dorderio.core.util.showSafely
import com.dorderio.flyers.R

/**
 * Tells the user that what this screen needs could not be loaded and offers to try again: the
 * screen is then made anew, which loads it again; otherwise it stays as it is.
 */
fun Activity.tryAgain() {
    if (isFinishing || isDestroyed)
        return

    alert(R.string.please_check_your_internet_connection_and_try_again) {
        positiveButton(R.string.retry) { recreate() }
        negativeButton(android.R.string.cancel) {}
    }.showSafely()
}
