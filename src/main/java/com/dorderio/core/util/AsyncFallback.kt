/*
 * Runs a task on a plain thread when the async call has not run it yet. It uses AsyncTaskRunner,
 * which checks the shared flag again under a lock.
 */
package com.dorderio.core.util

import logging.logInfo
import logging.logException as logThrowable
import org.jetbrains.anko.AnkoAsyncContext
import kotlin.jvm.internal.Ref

class AsyncFallback<T>(
        private val isExecuted: Ref.BooleanRef, private val context: AnkoAsyncContext<T>,
        private val exceptionLogLevel: Int, private val task: AnkoAsyncContext<T>.() -> Unit
) : () -> Unit {
    override fun invoke() {
        // Skips the fallback when the flag shows the task already ran, or when the context's
        // weakly held receiver has been collected.
        if (!isExecuted.element && context.weakRef.get() != null) {
            logInfo("doAsync failed to execute, falling back to Thread")

            // Runs the task on a plain thread, logging any failure at the requested level
            Thread {
                try {
                    AsyncTaskRunner(isExecuted, task).invoke(context)
                } catch (e: Throwable) {
                    logThrowable(exceptionLogLevel, e)
                }
            }.start()
        }
    }
}
