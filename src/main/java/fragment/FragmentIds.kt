package fragment

import androidx.fragment.app.Fragment

/**
 * The id the screen that opened this fragment gave it (its "argFragmentId" argument): the id of the
 * view whose action waits for what the fragment does; 0 for none.
 */
val Fragment.fragmentId: Long
    get() = arguments?.getLong("argFragmentId", 0L) ?: 0L
