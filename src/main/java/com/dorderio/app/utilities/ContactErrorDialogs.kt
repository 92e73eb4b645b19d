package com.dorderio.app.utilities

import android.app.Activity

/*
 * The names some screens give the failure they report through [showContactErrorDialog].
 */

/** [showContactErrorDialog] for the failure [e], which the ticket reports */
fun Activity.showContactErrorDialog(e: Throwable) = showContactErrorDialog(error = e)

/**
 * [showContactErrorDialog] for the failure [exception], which the ticket reports;
 * [onDismissListener] runs once the dialog is closed.
 */
fun Activity.showContactErrorDialog(exception: Throwable?, onDismissListener: (() -> Unit)? = null) =
    showContactErrorDialog(error = exception, callback = onDismissListener)

/** [showContactErrorDialog] for the failure [throwable], which the ticket reports with [reason] */
fun Activity.showContactErrorDialog(throwable: Throwable, reason: String = "android_error") =
    showContactErrorDialog(reason = reason, error = throwable)

/**
 * [showContactErrorDialog] for the failure [t], which the ticket reports with [reason]; [callback]
 * runs once the dialog is closed.
 */
fun Activity.showContactErrorDialog(t: Throwable?, callback: (() -> Unit)? = null, reason: String = "android_error") =
    showContactErrorDialog(reason = reason, error = t, callback = callback)
