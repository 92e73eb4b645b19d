package fragments

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Makes this screen the page at [position] of its pager: the "page" argument, which
 * [helpers.pagePosition] reads. Called before the screen is added.
 */
fun Fragment.setPagePosition(position: Int) {
    (arguments ?: Bundle().also { arguments = it }).putInt("page", position)
}
