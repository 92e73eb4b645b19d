package com.dorderio.core.util

import com.dorderio.core.fragment.ScreenFragment

/** Checks whether the given object is a [ScreenFragment] */
object IsScreenFragment : (Any?) -> Boolean {
    /**
     * null and objects of any other type give false.
     */
    override fun invoke(fragment: Any?) = fragment is ScreenFragment
}
