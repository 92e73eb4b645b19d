package extensions

import androidx.fragment.app.Fragment
import helpers.TEXT_ARGUMENT_KEY

/** The text this screen was given (helpers.setArgText), or null. */
fun Fragment.textArgument(): String? = arguments?.getString(TEXT_ARGUMENT_KEY)
