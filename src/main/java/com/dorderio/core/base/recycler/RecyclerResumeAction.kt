/*
 * Wraps a Recycler's loadData call as a plain () -> Unit callback.
 */
package com.dorderio.core.base.recycler

internal class RecyclerResumeAction(private val recycler: Recycler<*>) : () -> Unit {
    override fun invoke() {
        recycler.loadData()
    }
}
