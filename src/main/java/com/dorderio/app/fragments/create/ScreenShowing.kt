package com.dorderio.app.fragments.create

import androidx.annotation.IdRes
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition

/**
 * Shows [screen] in the container [containerId] with [transition], animated when [animate], and
 * put on the back stack when [addToBackStack] ([ToolbarActivity.showScreenFragment]).
 */
fun ToolbarActivity.showScreen(
    screen: ScreenFragment,
    @IdRes containerId: Int,
    transition: Transition?,
    animate: Boolean,
    addToBackStack: Boolean
) = showScreenFragment(screen, containerId, transition, animate, addToBackStack)
