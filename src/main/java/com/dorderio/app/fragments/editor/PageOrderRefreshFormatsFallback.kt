/*
 * Fallback formats callback: it sets the same formatsLoaded flag as the main formats callback,
 * records any failure and re-runs the completion check.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshFormatsFallback(
    private val error: Ref.BooleanRef,
    private val formatsLoaded: Ref.BooleanRef,
    private val checkCompletion: PageOrderRefreshCompletion
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok)
            error.element = true

        formatsLoaded.element = true
        checkCompletion.checkCompletion()
    }
}
