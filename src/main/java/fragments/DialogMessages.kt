package fragments

import androidx.fragment.app.Fragment
import extensions.DIALOG_MESSAGE_KEY
import extensions.args

/** Gives this dialog the [message] it shows above its list (null shows none), in its arguments. */
fun Fragment.setMessage(message: String?) {
    args.putString(DIALOG_MESSAGE_KEY, message)
}
