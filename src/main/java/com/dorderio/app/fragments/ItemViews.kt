package com.dorderio.app.fragments

import android.view.View
import com.dorderio.core.fragment.RecyclerFragment

/**
 * Readies [view], a row that hosts a screen of its own (a folders list), for this list: the row
 * takes the whole width of a staggered grid.
 */
fun RecyclerFragment<*>.setupItemView(view: View) {
    with(this) { view.setFullSpan(true) }
}
