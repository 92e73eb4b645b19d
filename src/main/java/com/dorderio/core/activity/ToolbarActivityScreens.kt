package com.dorderio.core.activity

import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import common.ScreenId

/**
 * Removes the screens of [screen] the activity shows (tagged with the screen's name and their
 * number, "NAME_0", see [ScreenFragment.createFragmentTag]), without touching the back stack.
 */
fun ToolbarActivity.removeScreen(screen: ScreenId) {
    val manager = supportFragmentManager
    if (manager.isStateSaved)
        return
    val shown = manager.fragments.filter { it is ScreenFragment && it.tag?.startsWith(screen.name + "_") == true }
    if (shown.isNotEmpty())
        manager.beginTransaction().apply { shown.forEach { remove(it) } }.commit()
}

/** Shows [screen] in the container [containerId]; see [ToolbarActivity.showScreen]. */
fun ToolbarActivity.openScreen(screen: ScreenFragment, containerId: Int, transition: Transition? = null, addToBackStack: Boolean = true) =
    showScreen(screen, containerId, transition, addToBackStack)
