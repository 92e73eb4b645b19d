package com.dorderio.core.base

import androidx.fragment.app.FragmentManager

/**
 * Goes back to the screen under the top one of this back stack; nothing happens once the state is
 * saved (the activity stopped), as the manager may not change then (see [clearBackStack]).
 */
fun FragmentManager.popBack() {
    if (!isStateSaved)
        popBackStack()
}
