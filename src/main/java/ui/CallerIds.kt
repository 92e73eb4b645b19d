package ui

import androidx.fragment.app.Fragment
import utils.setCallerId as putCallerId

/** Sets the caller id of the dialog [fragment]; see [utils.setCallerId] */
fun setCallerId(fragment: Fragment, callerId: Long) = fragment.putCallerId(callerId)
