package screen

import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

/** The gap between two pages of a pager, in px: 8dp, so that the next page's edge keeps clear of the current one */
fun Fragment.pageMargin(): Int = (8 * resources.displayMetrics.density).roundToInt()
