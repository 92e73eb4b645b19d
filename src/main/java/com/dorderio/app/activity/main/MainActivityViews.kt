package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R

/**
 * The screen shown in the scroll container above the content (the upgrade carousel, a profile or
 * import header), or null when there is none.
 */
private val MainActivity.scrollContainerScreen: ScreenFragment?
    get() = supportFragmentManager.findFragmentById(R.id.scrollContainer) as? ScreenFragment

/**
 * The scroll container was shown ([shown] true) or hidden: its screen counts as visible to the
 * user only while the container is shown, so it starts or stops what it does on screen.
 */
@Suppress("DEPRECATION")
fun MainActivity.setScrollContainerShown(shown: Boolean) {
    val screen = scrollContainerScreen ?: return
    if (screen.isAdded)
        screen.setUserVisibleHint(shown)
}

/**
 * The drawer was opened ([shown] true) or closed: while it covers the content, the screen in the
 * scroll container is not visible to the user; once closed it is again if the container shows.
 */
fun MainActivity.setDrawerShown(shown: Boolean) {
    val containerVisible = findCachedView(R.id.scrollContainer)?.visibility == View.VISIBLE
    setScrollContainerShown(!shown && containerVisible)
}

/**
 * True while the current screen does not offer the add button
 * ([PaginatedRecyclerScreenFragment.shouldShowFab]), so the button stays hidden even when the
 * toolbar is open.
 */
val MainActivity.keepFabHidden: Boolean
    get() = (getCurrentScreen() as? PaginatedRecyclerScreenFragment<*>)?.shouldShowFab() == false
