package extensions

import androidx.fragment.app.Fragment

/** The argument a screen's index (a position, a count) is kept under. */
const val INDEX_KEY = "argIndex"

/** Gives [fragment] the index [index] (a position or a count it starts from), in its arguments. */
fun setIndexArgument(fragment: Fragment, index: Int) {
    fragment.args.putInt(INDEX_KEY, index)
}

/** The index this screen was given with [setIndexArgument]; -1 when none was given. */
val Fragment.indexArgument: Int
    get() = arguments?.getInt(INDEX_KEY, -1) ?: -1
