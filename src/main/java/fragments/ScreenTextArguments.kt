package fragments

import androidx.fragment.app.Fragment
import extensions.textArgument
import helpers.NAME_ARGUMENT_KEY

/** The text this screen was given to preview (helpers.setArgText), or null; see [textArgument]. */
fun Fragment.argPreviewText(): String? = textArgument()

/** The font family this screen was given (helpers.setArgName), or null. */
fun Fragment.argFontFamily(): String? = arguments?.getString(NAME_ARGUMENT_KEY)
