/*
 * Marks the colors load as finished, records a failure in the shared error flag, and then runs the
 * shared completion check.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Ref

class OnActivityResult4(private val error: Ref.BooleanRef,
    private val colorsLoaded: Ref.BooleanRef,
    private val checkCompletion2: OnActivityResult2
) : (Any?) -> Unit {
    override fun invoke(success: Any?) {
        // The error flag is only ever set here, so one failed load is enough to make the
        // completion check report an error.
        if (!(success as Boolean))
            error.element = true

        colorsLoaded.element = true
        checkCompletion2()
    }
}
