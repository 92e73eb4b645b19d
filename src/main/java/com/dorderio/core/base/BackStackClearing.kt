package com.dorderio.core.base

import androidx.fragment.app.FragmentManager

/**
 * True while a screen clears its activity's back stack ([clearBackStack]), so that what listens
 * to the back stack can tell those pops from the user's.
 */
@Volatile
var clearingBackStack = false

/**
 * Pops the screens [manager] stacked, back to and with the entry [name] (all of them with null);
 * nothing happens once the state is saved. See [FragmentManager.clearBackStack].
 */
fun clearBackStack(manager: FragmentManager, name: String?) {
    if (!manager.isStateSaved && manager.backStackEntryCount > 0)
        manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}
