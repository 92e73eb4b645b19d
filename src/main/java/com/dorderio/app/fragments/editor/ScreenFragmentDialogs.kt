package com.dorderio.app.fragments.editor

import com.dorderio.core.fragment.ScreenFragment

/** Whether the screen's progress dialog shows; see [ScreenFragment.isDialogShowing]. */
internal val ScreenFragment.isDialogShowing: Boolean
    get() = isDialogShowing()
