package com.dorderio.core.base.recycler

import com.dorderio.core.base.onUiThread
import logging.logException

/** Runs [block] on the main thread; a throwable from it is logged and reported instead of thrown */
fun handleErrorsInMain(block: () -> Unit) = onUiThread {
    try {
        block()
    } catch (t: Throwable) {
        logException(t)
    }
}
