package com.dorderio.app.utilities

import android.app.Activity

/**
 * [showContactErrorDialog] whose contact button runs [onContactSupport] (a support form with the
 * screen's details) in place of the default feedback form.
 */
fun Activity.showContactErrorDialog(onContactSupport: () -> Unit) =
    showContactErrorDialog(reason = "android_error", error = null, onContactClick = onContactSupport)
