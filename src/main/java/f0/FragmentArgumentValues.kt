package f0

import androidx.fragment.app.Fragment
import helpers.INDEX_ARGUMENT

/*
 * The key and number a screen is given by the one who opens it (screens.putItemKey and
 * screens.putIndex), under [FragmentUtils] for the callers that read them there.
 */

/** The key [fragment] was given (its "item" argument, such as the id of the user it shows); null when none was given */
fun FragmentUtils.stringArgument(fragment: Fragment): String? = fragment.arguments?.getString("item")

/** The number [fragment] was given (its [INDEX_ARGUMENT]); -1 when none was given */
fun FragmentUtils.intArgument(fragment: Fragment): Int = fragment.arguments?.getInt(INDEX_ARGUMENT, -1) ?: -1
