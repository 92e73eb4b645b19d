/*
 * Predicate that yields true only when its argument is a CompoundButton.
 */
package com.dorderio.app.fragments.create

import android.widget.CompoundButton

internal object CompoundButtonFilter : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = p1 is CompoundButton
}
