package support

import androidx.fragment.app.Fragment

/** True while this fragment can be shown again: it is added, not being removed, and its activity stays */
val Fragment.isResumable: Boolean
    get() = isAdded && !isRemoving && !isDetached && activity?.isFinishing != true
