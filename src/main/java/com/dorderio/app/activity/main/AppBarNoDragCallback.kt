/*
 * Drag callback that always refuses, so the app bar cannot be dragged directly.
 */
package com.dorderio.app.activity.main

import com.google.android.material.appbar.AppBarLayout

class AppBarNoDragCallback : AppBarLayout.Behavior.DragCallback() {
    override fun canDrag(appBarLayout: AppBarLayout) = false
}
