package helpers

import androidx.fragment.app.Fragment

/**
 * Takes this fragment out of the fragment manager that holds it, also after the state was saved
 * (the removal then is not restored); nothing happens while it isn't added.
 */
fun Fragment.removeFragment() {
    if (!isAdded || isRemoving)
        return
    parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
}
