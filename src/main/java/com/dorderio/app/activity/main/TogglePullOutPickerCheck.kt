/*
 * True when the layout is laid out with a size and the editor height is positive.
 */
package com.dorderio.app.activity.main

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.dorderio.core.util.isLaidOutWithSize

internal class TogglePullOutPickerCheck(private val editorHeight: Int) : (CoordinatorLayout) -> Boolean {
    override fun invoke(slProLayout: CoordinatorLayout): Boolean = slProLayout.isLaidOutWithSize && editorHeight > 0
}
