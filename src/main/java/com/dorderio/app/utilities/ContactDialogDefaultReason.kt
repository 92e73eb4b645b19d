package com.dorderio.app.utilities

import android.app.Activity

/**
 * [showContactErrorDialog] for a failure with no reason of its own ([reason] null): the ticket
 * reports the default reason "android_error" with [error].
 */
fun Activity.showContactErrorDialog(reason: String?, error: Throwable?) =
    showContactErrorDialog(reason = reason ?: "android_error", error = error)
