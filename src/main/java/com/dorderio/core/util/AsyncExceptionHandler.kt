/*
 * Passes any thrown error to the logger at the log level fixed when it is built.
 */
package com.dorderio.core.util

import logging.logException as logThrowable

class AsyncExceptionHandler(private val exceptionLogLevel: Int) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        logThrowable(exceptionLogLevel, e)
    }
}
