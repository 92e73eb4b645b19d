package extensions

import androidx.fragment.app.Fragment
import helpers.NAME_ARGUMENT_KEY

/** The name this screen was given (helpers.setArgName), such as the name of the folder it shows; null when none was given. */
val Fragment.argumentName: String?
    get() = arguments?.getString(NAME_ARGUMENT_KEY)
