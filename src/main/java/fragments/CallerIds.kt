package fragments

import androidx.fragment.app.Fragment
import utils.callerId

/** The caller id of this dialog (see [utils.setCallerId]): the number its answer goes back with */
val Fragment.requestNumber: Long
    get() = callerId

/** Same as [requestNumber] */
fun Fragment.fragmentId(): Long = callerId
