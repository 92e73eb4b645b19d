package com.dorderio.app.fragments.editor

import common.ScreenId

/** The key the screen's data and events are kept under ([ScreenId.keyOf]: its name) */
val ScreenId.analyticsKey: String
    get() = ScreenId.keyOf(this)
