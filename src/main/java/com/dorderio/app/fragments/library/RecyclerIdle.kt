package com.dorderio.app.fragments.library

import com.dorderio.core.base.recycler.Recycler

/** True while the list is neither loading nor refreshing; see [Recycler.isIdle]. */
fun Recycler<*>.isIdle(): Boolean = isIdle
