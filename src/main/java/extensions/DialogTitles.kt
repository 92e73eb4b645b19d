package extensions

import androidx.fragment.app.Fragment

/** The argument the message a dialog shows above its list is kept under (fragments.setMessage). */
const val DIALOG_MESSAGE_KEY = "argMessage"

/** The message this dialog was given to show above its list; null when none. */
val Fragment.dialogTitle: String?
    get() = arguments?.getString(DIALOG_MESSAGE_KEY)
