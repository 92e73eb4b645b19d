package com.dorderio.app.utilities

import android.content.Context
import logging.logError

/**
 * Reports [t], a failure the app handled, under [tag] (such as "saving_issue"): it goes to the log
 * and to the crash reporter with the tag in its breadcrumbs. [then] runs once it is reported.
 */
fun Context.reportException(tag: String, t: Throwable, then: (() -> Unit)? = null) {
    CrashReporter.log(tag)
    CrashReporter.recordException(t)
    logError(tag, t)
    then?.invoke()
}
