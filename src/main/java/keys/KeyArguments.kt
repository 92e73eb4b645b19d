package keys

import androidx.fragment.app.Fragment
import extensions.withArguments

/**
 * Tags this dialog with the [key] of the slot it fills (its "text" argument): the results it sends
 * back carry its arguments, so they name the slot they are for.
 */
fun <F : Fragment> F.withKey(key: String): F = withArguments("text" to key)
