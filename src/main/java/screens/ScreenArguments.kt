package screens

import androidx.fragment.app.Fragment
import extensions.withArguments

/** Gives the screen the key of the item it shows (its "item" argument). */
fun <F : Fragment> F.putItemKey(key: String): F = withArguments("item" to key)

/** Gives the screen its position among its siblings (its "index" argument). */
fun <F : Fragment> F.putIndex(index: Int): F = withArguments("index" to index)
