package com.dorderio.app.fragments.editor

import com.dorderio.core.activity.ToolbarActivity

/** Whether the activity's app bar draws its own shadow (it lifts while the content is scrolled) */
fun ToolbarActivity.hasToolbarShadow(): Boolean = liftOnScroll
