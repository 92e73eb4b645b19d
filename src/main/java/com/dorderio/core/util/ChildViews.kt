package com.dorderio.core.util

import android.view.View
import android.view.ViewGroup

/** The direct children of this view group, in drawing order */
fun ViewGroup.childViews(): List<View> = List(childCount) { getChildAt(it) }
