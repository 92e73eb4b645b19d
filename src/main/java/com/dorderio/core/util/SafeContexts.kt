package com.dorderio.core.util

import android.content.Intent
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import logging.logException

/**
 * Runs [block] in [context] ([withContext]) and returns its result; a throwable it throws is logged
 * and gives null instead. Cancellation still ends the caller.
 */
suspend fun <T> tryWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T? =
    try {
        withContext(context, block)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logException(t)
        null
    }

/** [use] for blocks that suspend: runs [block] on this resource and closes it afterwards, whatever happens. */
inline fun <T : Closeable?, R> T.useSuspending(block: (T) -> R): R = use(block)

/** Readies this intent to hand files to another app: the app may read the content uris it carries. */
fun Intent.prepare(): Intent = addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
