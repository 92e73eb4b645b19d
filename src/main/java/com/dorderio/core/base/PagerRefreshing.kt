package com.dorderio.core.base

/** Whether the pages are being loaded again now ([Pager.isRefreshing]) */
val Pager.refreshing: Boolean
    get() = isRefreshing
