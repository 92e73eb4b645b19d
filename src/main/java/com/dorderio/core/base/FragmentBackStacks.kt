package com.dorderio.core.base

import androidx.fragment.app.FragmentManager

/**
 * Pops every screen this manager stacked, back to the first; nothing happens once the state is
 * saved (the activity stopped), as the manager may not change then.
 */
fun FragmentManager.clearBackStack() {
    if (!isStateSaved && backStackEntryCount > 0)
        popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}
