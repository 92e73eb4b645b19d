package helpers

import androidx.fragment.app.Fragment

/** The argument a screen is given its index under, such as the page it works on (screens.putIndex). */
const val INDEX_ARGUMENT = "index"

/** The page this screen works on (a page of the design being edited), as given in [INDEX_ARGUMENT]; -1 when none was given. */
fun Fragment.pageIndex(): Int = arguments?.getInt(INDEX_ARGUMENT, -1) ?: -1
