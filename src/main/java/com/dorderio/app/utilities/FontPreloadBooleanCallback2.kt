/*
 * A shared Boolean callback whose invoke body does nothing.
 */
package com.dorderio.app.utilities

object FontPreloadBooleanCallback2 : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Result is ignored
    }
}
