package com.dorderio.app.fragments.create

import com.dorderio.core.base.recycler.Recycler

/** Whether the list still has to be filled: it shows nothing and nothing is loading */
val Recycler<*>.shouldPopulate: Boolean
    get() = isEmpty() && !isLoading

/** Fills the list: refreshed the first time if it does that, else from its cache ([Recycler.initialRefresh]) */
fun Recycler<*>.populate() = initialRefresh()
