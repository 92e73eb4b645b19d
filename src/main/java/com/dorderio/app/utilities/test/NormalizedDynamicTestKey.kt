/*
 * Converts each argument to a string, normalizes it, strips spaces, then passes the results to key
 * with baseKey plus a "%s" placeholder.
 */
package com.dorderio.app.utilities.test

import com.dorderio.core.util.normalized

open class NormalizedDynamicTestKey : PlaceholderTestKey() {
    private val placeholderKey = baseKey + "%s"

    override fun key(vararg args: Any?) = key(
        placeholderKey,
        *args.map { it?.toString()?.normalized()?.replace(" ", "") }.toTypedArray()
    )
}
