package com.dorderio.core.base

import com.dorderio.core.base.recycler.Recycler

/** The refresh running in the app, if any, so that a recycler can end it */
object RefreshState {

    /** The listener of the refresh in progress; null while none runs */
    var activeListener: RefreshListener? = null

    interface RefreshListener {
        /** Ends the refresh that [recycler] shows */
        fun clearRefresh(recycler: Recycler<*>)
    }
}
