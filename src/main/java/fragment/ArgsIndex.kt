package fragment

import androidx.fragment.app.Fragment
import helpers.INDEX_ARGUMENT

/** The index this screen was given (screens.putIndex), such as the ordinal of the kind it shows; 0 when none was given. */
val Fragment.argsIndex: Int
    get() = arguments?.getInt(INDEX_ARGUMENT, 0) ?: 0
