package f0

import androidx.fragment.app.Fragment

/**
 * The id the opener gave this fragment: its number argument ([FragmentUtils.intArgument], "index"),
 * as ExportActivity gives the export overview; -1 when none was given.
 */
val Fragment.fragmentIdArgument: Int
    get() = FragmentUtils.intArgument(this)
