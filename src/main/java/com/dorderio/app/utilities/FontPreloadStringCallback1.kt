package com.dorderio.app.utilities

/**
 * No-op callback for preload calls whose string result is unused.
 */
object FontPreloadStringCallback1 : (String) -> Unit {
    override fun invoke(it: String) {
        // Result is ignored
    }
}
