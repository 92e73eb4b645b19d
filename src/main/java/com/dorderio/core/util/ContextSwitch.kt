package com.dorderio.core.util

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import logging.logException
import kotlin.coroutines.CoroutineContext

/**
 * Runs [block] in [context] like [withContext], but a throwable it throws is logged and gives null
 * instead of reaching the caller. Cancellation still cancels the caller.
 */
suspend fun <T> withContextOrNull(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T? =
    try {
        withContext(context, block)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(t)
        null
    }
