package ui

import androidx.fragment.app.Fragment
import screens.putIndex

/** Gives this screen (a pages overview) the index [index] of the page to show selected, as its "index" argument. */
fun Fragment.setPageIndex(index: Int) {
    putIndex(index)
}
