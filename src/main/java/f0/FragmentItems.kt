package f0

import androidx.fragment.app.Fragment
import extensions.setItemArgument

/** Gives [fragment] the item it is about as its "item" argument; see [setItemArgument]. */
fun putItem(fragment: Fragment, item: String?) = setItemArgument(fragment, item)
