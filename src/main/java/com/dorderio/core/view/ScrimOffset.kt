package com.dorderio.core.view

import com.dorderio.core.activity.ToolbarActivity

/**
 * How far below the action bar the collapsing toolbar of this screen shows its scrim: the height
 * of the status bar the toolbar is drawn under, so the scrim appears once only the toolbar and
 * the status bar are left of the image.
 */
var ToolbarActivity.scrimOffset: Int
    get() = collapsingToolbar?.let { it.scrimVisibleHeightTrigger - ToolbarActivity.actionBarHeight } ?: 0
    set(value) {
        collapsingToolbar?.scrimVisibleHeightTrigger = ToolbarActivity.actionBarHeight + value
    }
