/*
 * Selects the key of a string-to-string-list map entry; any other input throws.
 */
package com.dorderio.app.fragments.create

internal object EntryKeySelector18 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val (key) = p1 as Map.Entry<String, List<String>>
        return key
    }
}
