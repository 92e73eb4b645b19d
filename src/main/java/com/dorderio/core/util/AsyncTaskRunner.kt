/*
 * Runs a task on its async context only for the first caller that claims the shared flag; any
 * later caller only logs.
 */
package com.dorderio.core.util

import logging.logInfo
import org.jetbrains.anko.AnkoAsyncContext
import kotlin.jvm.internal.Ref

class AsyncTaskRunner<T>(private val isExecuted: Ref.BooleanRef, private val task: AnkoAsyncContext<T>.() -> Unit) : (AnkoAsyncContext<T>) -> Unit  {
    override fun invoke(asyncContext: AnkoAsyncContext<T>): Unit = with(asyncContext) {
        // Reading and setting the flag inside one lock means two racing callers cannot both see it
        // unset.
        val shouldRun = synchronized(isExecuted) {
            val first = !isExecuted.element
            isExecuted.element = true
            first
        }
        if (shouldRun) {

            task()
        } else {
            logInfo("doAsync task tried to execute after 100ms delay")
        }
    }
}
