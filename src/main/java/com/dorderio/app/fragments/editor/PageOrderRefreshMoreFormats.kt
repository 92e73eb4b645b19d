/*
 * More-format-sections callback: a failure sets the shared error flag, which nothing here clears.
 * It then marks the sections loaded and re-runs the completion check.
 */
package com.dorderio.app.fragments.editor

import kotlin.jvm.internal.Ref

class PageOrderRefreshMoreFormats(
    private val error: Ref.BooleanRef,
    private val moreFormatSectionsLoaded: Ref.BooleanRef,
    private val checkCompletion: PageOrderRefreshCompletion
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok)
            error.element = true

        moreFormatSectionsLoaded.element = true
        checkCompletion.checkCompletion()
    }
}
