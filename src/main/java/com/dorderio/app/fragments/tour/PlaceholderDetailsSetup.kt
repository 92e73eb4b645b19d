/*
 * Shows the user's details in a fragment. It renders the cached details map straight away when
 * there is one and fetches it otherwise. A fetch first hides the content and error views, then
 * shows either the content or the error view depending on the result. Subclasses supply the two
 * views and do the rendering in showDetails. The bRefresh button reruns the same fetch.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.flyers.R
import screens.BaseFragment
import screens.helpers.attach
import extensions.lifecycleActivity

abstract class PlaceholderDetailsSetup : BaseFragment() {
    abstract val errorView: View?
    abstract val contentView: View?

    init {
        // Runs when the fragment is constructed, before any view exists.
        BrandKitContext.prepare()
    }

    abstract fun showDetails(details: Map<String, Collection<String>>)

    override fun onFlowUpdated(requestKey: Int, flow: List<DialogScreen>) {
        // Template caches are cleared before the base class handles the new flow.
        Cache.clearTemplateCaches()

        super.onFlowUpdated(requestKey, flow)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        attach(this)

        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener {
            refresh()
        }

        // A cached map skips the network entirely, and this path leaves contentView's visibility
        // as the layout set it.
        val d = Cache.userDetailsAsMap

        if (d != null)
            showDetails(d)
        else
            refresh()
    }

    override fun onViewDestroyed() {}

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs the subclass hook only after the base has torn down the view.
        onViewDestroyed()
    }


    // Details /////////////////////////////////////////////////////////////////////////////////////////////////////////

    fun refresh() {
        // Both views are hidden first, so only the progress indicator shows while the fetch runs.
        errorView?.visibility = View.GONE
        contentView?.visibility = View.GONE
        progressVisibility = View.VISIBLE

        lifecycleActivity?.let { activity ->
            activity.fetchUserDetails { _, details ->
                progressVisibility = View.GONE
                // A null map counts as a failed fetch, which gets a toast and the error view.
                if (details != null) {
                    showDetails(details)
                    contentView?.visibility = View.VISIBLE
                } else {
                    toastCheckConnectionOrErrorDefault()
                    errorView?.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        const val NONE = 0
    }
}
