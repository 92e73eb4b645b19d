package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.alert
import com.dorderio.core.util.showSafely
import com.dorderio.flyers.R

/**
 * Tells the user that the request failed and could not be completed now, in an alert whose only
 * option is OK (used once support has already been offered for the same failure).
 */
fun Context.alertDoneOption() {
    alert(R.string.we_could_not_process_your_request_at_this_time) {
        positiveButton(android.R.string.ok) {}
    }.showSafely()
}
