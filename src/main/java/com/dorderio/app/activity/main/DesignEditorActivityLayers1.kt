/*
 * A predicate over screen fragments that matches only those whose screen info equals
 * Screen.SIMPLE_EDITOR. One stateless shared instance serves every call.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.getScreenInfo

class DesignEditorActivityLayers1 : (ScreenFragment) -> Boolean {

    override fun invoke(it: ScreenFragment): Boolean {
        return it.getScreenInfo() == Screen.SIMPLE_EDITOR
    }

    companion object {
        @JvmField
        val INSTANCE = DesignEditorActivityLayers1()
    }
}
