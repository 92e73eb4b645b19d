package utils

import androidx.fragment.app.Fragment
import extensions.args

/**
 * The caller id of a dialog: the hash code of the screen or activity that opened it, kept in the
 * dialog's arguments as "item". The dialog sends its answer back as an event carrying this number,
 * so only the screen that asked reacts to it.
 */
fun Fragment.setCallerId(callerId: Long) {
    args.putLong(CALLER_ID_KEY, callerId)
}

/** The caller id set by [setCallerId]; 0 when none was set */
val Fragment.callerId: Long
    get() = arguments?.let { bundle -> (bundle.get(CALLER_ID_KEY) as? Number)?.toLong() } ?: 0L

/** The argument the caller id is kept under */
const val CALLER_ID_KEY = "item"
