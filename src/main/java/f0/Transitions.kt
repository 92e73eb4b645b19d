package f0

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

/**
 * Back from a screen this one shared an element with: the activity's postponed transition runs,
 * so the shared element is shown again in the list.
 */
fun Fragment.restoreTransition() {
    activity?.let { ActivityCompat.startPostponedEnterTransition(it) }
}
