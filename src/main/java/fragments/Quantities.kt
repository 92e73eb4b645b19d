package fragments

import androidx.fragment.app.Fragment
import extensions.indexArgument

/**
 * How many of what this screen lists the opener asked for (the posts of a schedule), as given with
 * extensions.setIndexArgument; at least 1.
 */
fun Fragment.quantity(): Int = indexArgument.coerceAtLeast(1)
