package com.dorderio.app.fragments.editor

import com.dorderio.core.base.recycler.Recycler

/** Whether the list fills itself when its view is made: when it shows no items yet */
val Recycler<*>.refreshOnCreateView: Boolean
    get() = items.isEmpty()

/** Fills the list: from the cache, or from the network when the data is too old ([Recycler.reload]) */
fun Recycler<*>.refreshItems() = reload()
