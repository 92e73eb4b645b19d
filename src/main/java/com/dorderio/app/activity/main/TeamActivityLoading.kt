package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.core.base.recycler.placeholderView

// The loading steps of the team list that its completion checks ([RefreshCompletionCheck]) call.

/** Shows the team list as loading again, with its progress view; the reverse of [TeamActivity.hideLoading]. */
fun TeamActivity.showLoading() {
    setLoading(true)
    placeholderView?.visibility = View.VISIBLE
}

/** Loads the team list's members, invitations and permissions from the server again. */
fun TeamActivity.loadPage() = refreshFromNetwork()
