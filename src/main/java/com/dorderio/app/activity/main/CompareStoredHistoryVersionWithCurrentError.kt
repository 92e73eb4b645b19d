package com.dorderio.app.activity.main

import logging.Logger2 as Logger

/**
 * The editor could not compare the history versions: nothing is offered for restoring, and the
 * failure is only logged.
 */
class CompareStoredHistoryVersionWithCurrentError(val outer: CompareStoredHistoryVersionWithCurrent) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        Logger.log(5, t)
    }
}
