package com.dorderio.app.fragments.tour

import android.content.res.Configuration
import androidx.fragment.app.Fragment

/** Whether the screen is at least a large one (a tablet or bigger, by its configuration's screen size) */
val Fragment.isLargeScreen: Boolean
    get() = resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
