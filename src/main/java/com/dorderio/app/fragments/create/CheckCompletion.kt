/*
 * Joins three asynchronous loads. Each load callback sets its own flag and then calls complete.
 * complete acts only when all three flags are set: it reports success unless an error was flagged,
 * then wakes every pending waiter and resets the shared loading state.
 */
package com.dorderio.app.fragments.create

import kotlin.jvm.internal.Ref

internal class CheckCompletion(
    private val searchLoad: SearchLoadContext,
    private val userLicensesLoaded: Ref.BooleanRef,
    private val companyLicensesLoaded: Ref.BooleanRef,
    private val companyLoaded: Ref.BooleanRef,
    private val error: Ref.BooleanRef
): () -> Unit {
    override operator fun invoke() {
        complete()
    }

    fun complete() {
        if (userLicensesLoaded.element && companyLicensesLoaded.element && companyLoaded.element) {
            searchLoad.callback.invoke(!error.element)

            // The pending list is shared, so it is drained and cleared under its own lock, which
            // keeps other threads from adding to it during the loop.
            synchronized(SearchOptions.PendingCallbacks.callbacks) {
                SearchOptions.PendingCallbacks.callbacks.forEach { pending ->
                    pending.onLoad.invoke()
                    pending.onLoaded.invoke(!error.element)
                }
                SearchOptions.PendingCallbacks.callbacks.clear()
                SearchOptions.PendingCallbacks.loading = false
            }
        }
    }
}
