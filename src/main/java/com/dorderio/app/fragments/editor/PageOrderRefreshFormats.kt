/*
 * Formats-request callback: it records a failure in the shared error flag, marks formats loaded
 * and then re-runs the completion check.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshFormats(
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
