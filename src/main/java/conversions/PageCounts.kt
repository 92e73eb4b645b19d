package conversions

import helpers.formatNumber

/** The page count as the design cells show it beside their pages icon: the number, in the user's locale. */
fun Int.formatPageCount(): String = formatNumber(this)
