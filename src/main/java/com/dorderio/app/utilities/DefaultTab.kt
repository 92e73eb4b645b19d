package com.dorderio.app.utilities

import com.dorderio.app.BottomTab

/** The tab the main screen opens on: Create when it is shown, else the first tab shown; see [BottomTab.Companion.findDefaultTab]. */
val BottomTab.Companion.default: BottomTab
    get() = findDefaultTab()
