package extensions

import androidx.fragment.app.Fragment

/** Gives [fragment] the item it is about (its JSON, or a key) as its "item" argument. */
fun setItemArgument(fragment: Fragment, item: String?) {
    fragment.args.putString("item", item)
}
