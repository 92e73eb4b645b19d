package f0

import androidx.fragment.app.Fragment

/** Lets the activity showing this screen bring its menu up to date with what the screen just changed */
fun Fragment.syncActivity() {
    activity?.invalidateOptionsMenu()
}
