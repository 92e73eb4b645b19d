package extensions

import androidx.fragment.app.Fragment
import utils.setCallerId

/**
 * Sets the id of the item a dialog is about (the request it answers): kept as "item", the same
 * argument as the caller id of [setCallerId].
 */
fun Fragment.setItemId(itemId: Long) = setCallerId(itemId)
