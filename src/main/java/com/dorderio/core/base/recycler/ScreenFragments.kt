package com.dorderio.core.base.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R

/*
 * What a recycler asks of the screen it belongs to.
 */

/** True while the screen is visible to the user (it and every screen around it) */
val ScreenFragment.isVisibleToUser: Boolean
    get() = userVisible

/**
 * The view that casts the shadow under the screen's app bar while the list is scrolled: the
 * screen's elevation view, else the list shadow of its layout.
 */
val ScreenFragment.shadow: View?
    get() = elevationView ?: view?.findViewById(R.id.vListShadow)

/** Runs [action] on every image view of the screen's layout */
fun ScreenFragment.forEachImage(action: (ImageView) -> Unit) {
    fun visit(view: View) {
        if (view is ImageView)
            action(view)
        else if (view is ViewGroup)
            for (i in 0 until view.childCount)
                visit(view.getChildAt(i))
    }
    view?.let { visit(it) }
}
