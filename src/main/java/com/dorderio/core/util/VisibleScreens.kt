package com.dorderio.core.util

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment

/** The screen the activity shows now (the top of its back stack); see [ToolbarActivity.getCurrentScreen]. */
val ToolbarActivity.visibleScreen: ScreenFragment?
    get() = getCurrentScreen()

/** The screen the activity shows now; see [visibleScreen]. */
val ToolbarActivity.currentScreenFragment: ScreenFragment?
    get() = getCurrentScreen()
