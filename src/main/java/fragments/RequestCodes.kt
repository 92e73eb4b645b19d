package fragments

import androidx.fragment.app.Fragment

/** The argument a dialog's request code is kept under; see [requestCode]. */
const val REQUEST_CODE_KEY = "argRequestCode"

/**
 * The request code the screen that opened this dialog gave it (in its arguments, under
 * [REQUEST_CODE_KEY]), saying what it asks for; -1 when none was given.
 */
val Fragment.requestCode: Int
    get() = arguments?.getInt(REQUEST_CODE_KEY, -1) ?: -1
