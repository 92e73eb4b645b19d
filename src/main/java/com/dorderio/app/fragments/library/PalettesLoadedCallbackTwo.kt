/*
 * Marks failure, sets palettesLoaded, then runs the completion check, which renders once the other
 * flag is also set.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Ref

class PalettesLoadedCallbackTwo(
    private val error: Ref.BooleanRef,
    private val palettesLoaded: Ref.BooleanRef,
    private val checkCompletion: PalettesCompletionCheck
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok)
            error.element = true

        palettesLoaded.element = true

        checkCompletion()
    }
}
