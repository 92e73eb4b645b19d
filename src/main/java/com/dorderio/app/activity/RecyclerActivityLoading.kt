package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import com.dorderio.core.activity.RecyclerActivity

// The loading state of a list screen, under the names its requests use.

/** Shows the screen busy with a request: its list counts as loading ([isReady] is false) and its progress shows. */
fun RecyclerActivity<*>.startLoading() {
    setLoading(true)
    setProgressVisibility(View.VISIBLE)
}

/** Ends [startLoading]: the list takes new requests again and the progress hides. */
fun RecyclerActivity<*>.stopLoading() {
    setLoading(false)
    setProgressVisibility(View.GONE)
}

/** True while no request of the screen runs ([startLoading]), so that it takes a new one. */
val RecyclerActivity<*>.isReady: Boolean
    get() = !isLoading

/** Sets the list up as the screen's views are made; the saved state itself is restored later ([RecyclerActivity.onRestoreState]). */
@Suppress("UNUSED_PARAMETER")
fun RecyclerActivity<*>.initRecycler(savedInstanceState: Bundle?) = initRecycler()

/** Sets the list's views up ([RecyclerActivity.setupRecyclerView]). */
fun RecyclerActivity<*>.setupViews() = setupRecyclerView()
