package com.dorderio.app.fragments.create

import com.dorderio.core.base.recycler.Recycler

/** Ends a refresh of the list: the refresh indicator stops ([Recycler.stopRefreshing]) */
fun Recycler<*>.finishRefresh() = stopRefreshing()
