package fragment

import androidx.fragment.app.Fragment
import helpers.INDEX_ARGUMENT

/** The index this screen was given (screens.putIndex); see [argsIndex] */
fun Fragment.argsIndex(): Int = argsIndex

/** Forgets the index this screen was given (screens.putIndex), once what it was for is done */
fun Fragment.removeIndex() {
    arguments?.remove(INDEX_ARGUMENT)
}
