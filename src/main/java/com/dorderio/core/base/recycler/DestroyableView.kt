package com.dorderio.core.base.recycler

/** A view of items of type [T] that releases what it holds when its views are destroyed */
interface DestroyableView<T> {
    fun onDestroyView()
}
