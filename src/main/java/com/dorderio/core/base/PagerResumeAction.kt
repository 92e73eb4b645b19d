/*
 * Wraps a Pager's onPageShown call as a plain () -> Unit callback.
 */
package com.dorderio.core.base

internal class PagerResumeAction(private val pager: Pager) : () -> Unit {
    override fun invoke() {
        pager.onPageShown()
    }
}
