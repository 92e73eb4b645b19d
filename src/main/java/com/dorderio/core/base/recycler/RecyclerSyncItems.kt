/*
 * Body for an Anko async task. It reads the cached items from the weakly held Recycler off the UI
 * thread, then passes them to syncItems and onItemsSynced on the UI thread.
 */
package com.dorderio.core.base.recycler

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

object RecyclerSyncItems : (AnkoAsyncContext<Recycler<*>>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Recycler<*>>) {
        val items = it.weakRef.get()?.readCachedItems()

        // Nothing runs if the Recycler was collected or returned null, and Anko's uiThread also
        // skips the block if the reference clears before it runs.
        if (items != null)
            it.uiThread { recycler ->
                recycler.syncItems(items)
                recycler.onItemsSynced()
            }
    }
}
