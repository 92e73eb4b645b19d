package com.dorderio.app.utilities

import com.dorderio.core.base.recycler.RecyclerViewHolder

/** The position of the item the row shows now ([RecyclerViewHolder.currentPosition]); -1 while it shows none */
val RecyclerViewHolder<*>.currentPosition: Int
    get() = currentPosition()
