package com.dorderio.app.fragments.library

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment

// The list calls of the brand kit screens under the names they use, each leading to the list's own.

/** Shows the pull-to-refresh animation ([Recycler.setRefreshing]) */
fun Recycler<*>.showRefreshing() = setRefreshing(true)

/** Ends the pull-to-refresh animation ([Recycler.stopRefreshing]) */
fun Recycler<*>.hideRefreshing() = stopRefreshing()

/** Puts [item] at the item position [position] ([Recycler.add]) */
fun <T> Recycler<T>.insertItem(position: Int, item: T) = add(position, item)

/** Whether the list shows its data: fetched ([Recycler.getDataAge]), or given from what the app keeps and not loading */
fun Recycler<*>.hasLoaded(): Boolean = getDataAge() > 0L || !isLoading

/** Whether the list refreshes by itself when it is first shown ([Recycler.doInitialRefresh]) */
val Recycler<*>.autoRefresh: Boolean
    get() = doInitialRefresh

/** The name of the screen as the upgrade screens report it: its title, else its class */
fun ScreenFragment.screenName(): String = screen?.title ?: javaClass.simpleName
