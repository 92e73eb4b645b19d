/*
 * Config-request callback: it records a failure in the shared error flag, marks config loaded and
 * asks the completion check to re-evaluate.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshConfig(
    private val error: Ref.BooleanRef,
    private val configLoaded: Ref.BooleanRef,
    private val checkCompletion: PageOrderRefreshCompletion
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok)
            error.element = true

        configLoaded.element = true
        checkCompletion.checkCompletion()
    }
}
