package com.dorderio.app.utilities

import android.app.Activity

/**
 * Tells the user that something went wrong and offers to contact support about it, with [reason]
 * and [error] (a throwable, or a message shown under the offer) passed on; see
 * [showContactErrorDialog].
 */
fun Activity.reportToSupport(reason: String, error: Any? = null) =
    showContactErrorDialog(reason, error as? Throwable, additionalMessage = error as? String)
