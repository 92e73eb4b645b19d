package com.dorderio.core.util

import android.view.View
import com.dorderio.core.activity.ToolbarActivity

/** The screen with a toolbar that [view] is shown in, or null when there is none */
fun toolbarActivity(view: View?): ToolbarActivity? = view?.toolbarActivity
